/*
 * Stand-in for the JavaScript runtime that runs the app's bundle. It calls the app's Expo modules
 * as JavaScript would, by module and function name with JSON arguments, through the module runtime
 * of the running React host, and prints every result, rejection and event as one line. main starts
 * the app under Robolectric (Start) and reads calls from standard input, one a line, as they come:
 * `Module.function(arg, ...)`, with `Module.addListener("event")` and
 * `Module.removeListener("event")` for JavaScript's event listeners.
 */
package host

import android.app.Application
import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.time.Duration
import java.util.AbstractMap.SimpleImmutableEntry
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.JUnitCore
import org.robolectric.Shadows.shadowOf

class JavaScriptRuntime(
  /** The module runtime of the app's React host. */
  val appContext: AppContext,
  private val print: (String) -> Unit,
) {
  init {
    appContext.eventHandler = { module, event, body -> print("event $module.$event ${json(body)}") }
  }

  /** Runs one call line; its outcome is printed when its promise settles. */
  fun call(line: String): JsPromise {
    val match = CALL.matchEntire(line.trim())
    val promise = JsPromise { p ->
      val callee = match?.let { "${it.groupValues[1]}.${it.groupValues[2]}" } ?: line.trim()
      print(if (p.code == null) "result $callee ${json(p.value)}" else "reject $callee ${p.code} ${p.message}")
    }
    if (match == null) {
      promise.reject("ERR_SYNTAX", "Expected Module.function(arg, ...)", null)
      return promise
    }
    val (module, function, argText) = match.destructured
    val args = try {
      JSONArray("[$argText]").let { array -> List(array.length()) { array.get(it) } }
    } catch (e: Exception) {
      promise.reject("ERR_SYNTAX", "Arguments are not JSON: ${e.message}", e)
      return promise
    }
    when (function) {
      "addListener" -> appContext.addListener(module, args.single() as String).also { promise.resolve(null) }
      "removeListener" -> appContext.removeListener(module, args.single() as String).also { promise.resolve(null) }
      else -> appContext.callFunction(module, function, args, promise)
    }
    return promise
  }

  companion object {
    private val CALL = Regex("""(\w+)\.(\w+)\((.*)\)""")

    /** The runtime of the app's running React host. */
    fun of(application: Application, print: (String) -> Unit = ::println) =
      JavaScriptRuntime(
        (application as ReactApplication).reactHost.nativeModules.filterIsInstance<AppContext>().single(),
        print,
      )

    /** Runs the main looper, with the clock moving as time passes, until [done] or [timeoutMs]. */
    fun runMainLooperUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
      val end = System.currentTimeMillis() + timeoutMs
      while (!done()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
      }
      return true
    }

    /** A JavaScript value as JSON text. */
    fun json(value: Any?): String =
      JSONArray().put(toJson(value)).toString().removeSurrounding("[", "]").replace("\\/", "/")

    private fun toJson(value: Any?): Any? = when (value) {
      null, Unit -> JSONObject.NULL
      is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
      is Collection<*> -> JSONArray(value.map(::toJson))
      is ByteArray -> JSONArray(value.map { it.toInt() and 0xFF })
      else -> value
    }

    /** The system property that hands Start the lines of standard input, each with when it came. */
    const val INPUT = "host.input"

    @JvmStatic
    fun main(args: Array<String>) {
      val input = LinkedBlockingQueue<Map.Entry<Long, String?>>()
      System.getProperties()[INPUT] = input
      thread(isDaemon = true) {
        System.`in`.bufferedReader().forEachLine { input.put(SimpleImmutableEntry(System.nanoTime(), it)) }
        input.put(SimpleImmutableEntry(System.nanoTime(), null))
      }
      exitProcess(if (JUnitCore().run(Start::class.java).wasSuccessful()) 0 else 1)
    }
  }
}

/** A JavaScript promise: it keeps how it settled and reports it once. */
class JsPromise(private val onSettle: (JsPromise) -> Unit = {}) : Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) = settle { this.value = value }

  override fun reject(code: String, message: String?, cause: Throwable?) = settle {
    this.code = code
    this.message = message
  }

  private fun settle(record: () -> Unit) {
    synchronized(this) {
      if (settled) return
      record()
      settled = true
    }
    onSettle(this)
  }
}
