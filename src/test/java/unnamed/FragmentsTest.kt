/*
 * The other fragments of package unnamed: insets, tab icons, the request dispatcher, menu
 * clicks and the small value types.
 */
package unnamed

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.MenuItem
import android.view.Window
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem

/**
 * Tests small classes of package unnamed directly, with no running app: inset arithmetic, icon
 * loading and tinting, request dispatching, menu click forwarding and value-type equality.
 * Executors are played by a list of queued Runnables that the test takes off and runs one at a
 * time, so each hand-off in the dispatcher becomes a separate, visible step. Change notices are
 * counted through the callback the icon is given.
 */
@RunWith(RobolectricTestRunner::class)
class FragmentsTest {
  @Test
  fun insetsUnionZerosAndPlatformRoundTrip() {
    // union takes each side's maximum, so (10,0,5,0) and (4,8,5,0) give (10,8,5,0).
    assertEquals(InsetsCompat(10, 8, 5, 0), InsetsCompat.union(InsetsCompat.of(10, 0, 5, 0), InsetsCompat.of(4, 8, 5, 0)))
    // All-zero insets come back as the shared EMPTY instance, from both of and union.
    assertSame(InsetsCompat.EMPTY, InsetsCompat.of(0, 0, 0, 0))
    assertSame(InsetsCompat.EMPTY, InsetsCompat.union(InsetsCompat.EMPTY, InsetsCompat.EMPTY))
    val platform = InsetsCompat(1, 2, 3, 4).toPlatform()
    assertEquals(android.graphics.Insets.of(1, 2, 3, 4), platform)
    assertEquals(InsetsCompat(1, 2, 3, 4), InsetsCompat.fromPlatform(platform))
  }

  @Test
  fun tabIconLoadsByNameAndTintsAsAsked() {
    // An icon context of the framework's package, whose drawables the device has.
    val system = object : IconContext(RuntimeEnvironment.getApplication()) {
      // Reporting the package "android" makes name lookups resolve against the framework's
      // drawables.
      override fun getPackageName() = "android"
    }
    var changes = 0
    // The lambda counts each change notice from the icon.
    val icon = TabsScreenIcon(system) { changes++ }
    // Setting a name marks the icon dirty, but nothing loads until loadImage is called.
    icon.drawableResourceNameProperty.set("ic_dialog_info")
    assertTrue(icon.dirty)
    icon.loadImage()
    assertFalse(icon.dirty)
    val loaded = icon.drawable!!
    // With no tinting chosen, drawable is the loaded source itself, and a single change has been
    // signalled.
    assertSame(icon.sourceDrawable, loaded)
    assertEquals(1, changes)
    icon.loadImage() // not dirty: nothing loads
    assertEquals(1, changes)

    // Switching tinting to ORIGINAL needs no reload. The same loaded drawable is wrapped in an
    // UntintedDrawable, and one more change is signalled.
    icon.tintingProperty.set(IconTinting.ORIGINAL)
    assertEquals(IconTinting.ORIGINAL, icon.tinting)
    val untinted = icon.drawable as UntintedDrawable
    assertSame(loaded, untinted.drawable)
    assertEquals(2, changes)
    // A color filter set on the wrapper does not reach the wrapped drawable.
    untinted.colorFilter = PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
    assertNull(loaded.colorFilter)
  }

  private class Collected : ResultConsumer {
    var result: Any? = null
    var error: Throwable? = null

    override fun onResult(result: Any?) {
      this.result = result
    }

    override fun onFailure(error: Throwable) {
      this.error = error
    }
  }

  /**
   * Builds a request for the given file path.
   */
  private fun context(path: String) = RequestContext(RequestContext.Pipeline("config"), null, RequestInfo(path))

  @Test
  fun dispatcherHandsRequestsToTheirExecutorOrChain() {
    val file = File.createTempFile("request", ".bin").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
    val queued = mutableListOf<Runnable>()
    // local runs its tasks through the list, so a task runs only when the test removes it and
    // calls run.
    val local = TaskDispatcher(Executor { queued += it }, 2, null)
    // handoff puts local behind a HandoffQueue that feeds the same list, so one request takes two
    // queued steps.
    val handoff = TaskDispatcher(local, HandoffQueue { queued += it })

    val consumer = Collected()
    val request = context(file.path)
    handoff.handle(consumer, request)
    queued.removeAt(0).run() // the hand-off queue runs the task, which asks the local handler
    // The first step sets origin "local" and subOrigin "video" before any reading, so no result
    // has arrived yet.
    assertEquals("local", request.origin)
    assertEquals("video", request.subOrigin)
    assertNull(consumer.result)
    // The second step reads the file and passes its bytes to onResult.
    queued.removeAt(0).run()
    assertArrayEquals(byteArrayOf(1, 2, 3), consumer.result as ByteArray)

    val chained = Collected()
    // Given a ChainedHandler instead of an executor, the chain answers during handle itself, with
    // no queued step to run.
    TaskDispatcher(ChainedHandler { c, _ -> c.onResult("from chain") }, 1, null).handle(chained, context(file.path))
    assertEquals("from chain", chained.result)

    val missing = Collected()
    // A missing file fails through onFailure with an IOException, after its queued step runs.
    local.handle(missing, context(file.path + ".gone"))
    queued.removeAt(0).run()
    assertTrue(missing.error is IOException)

    val cancelled = Collected()
    val cancelledRequest = context(file.path)
    handoff.handle(cancelled, cancelledRequest)
    // Cancelling after the hand-off but before the queued task runs makes that task report a
    // CancellationException.
    cancelledRequest.cancel()
    queued.removeAt(0).run()
    assertTrue(cancelled.error is CancellationException)
  }

  @Test
  fun menuClickGoesToTheWindowCallback() {
    val calls = mutableListOf<Pair<Int, MenuItem>>()
    // A Proxy implements Window.Callback, records each onMenuItemSelected call and returns true.
    val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Window.Callback::class.java)) { _, method, args ->
      if (method.name == "onMenuItemSelected") calls += (args[0] as Int) to (args[1] as MenuItem)
      true
    } as Window.Callback
    val item = RoboMenuItem(7)
    // The click is forwarded as onMenuItemSelected with feature id 0 and the same item, and the
    // listener returns true.
    assertTrue(MenuItemClickListener(ToolbarMenuOwner(callback)).onMenuItemClick(item))
    assertEquals(listOf(0 to item), calls)
  }

  @Test
  fun valueTypesKeepTheirRules() {
    // Equality goes by name and props, and null props are allowed.
    assertEquals(TextEffectEntry("glow", null), TextEffectEntry("glow", null))
    assertEquals(TextEffectEntry("glow", "1").hashCode(), TextEffectEntry("glow", "1").hashCode())
    assertNotEquals(TextEffectEntry("glow", "1"), TextEffectEntry("glow", "2"))
    // With null props, the hash is exactly the name's hash times 31.
    assertEquals("glow".hashCode() * 31, TextEffectEntry("glow", null).hashCode())
    assertEquals("TextEffectEntry(name=glow, props=null)", TextEffectEntry("glow", null).toString())
    // TriState values give 0, 1 and 2 in declaration order.
    assertEquals(listOf(0, 1, 2), TriState.values().map { it.getValue() })
    val items = mutableListOf<Any>("kept")
    // The default ItemCollector adds nothing to the list it is given and extracts an empty list
    // from null.
    ItemCollector.DEFAULT_INSTANCE.populate(null, items)
    assertEquals(listOf("kept"), items)
    assertTrue(ItemCollector.DEFAULT_INSTANCE.extract(null).isEmpty())
  }
}
