/*
 * Starts the app as the start does, MainApplication then MainActivity with its React host, and
 * calls its modules as JavaScript does, keeping every printed line.
 */
package cn.talrilix.android

import android.net.Uri
import android.webkit.WebResourceRequest
import host.JavaScriptRuntime
import host.JsPromise
import host.ShadowWebViewCompat
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class AppHarness {
  init {
    // The device's WebView stand-in keeps its listeners across tests in one sandbox.
    ShadowWebViewCompat.reset()
  }

  val application = RuntimeEnvironment.getApplication() as MainApplication
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity get() = controller.get()
  /** Every result, rejection and event line, in order. */
  val lines = CopyOnWriteArrayList<String>()
  val js = JavaScriptRuntime.of(application) { lines += it }

  /** Calls one line and runs the main looper until its promise settles or [timeoutMs] passes. */
  fun call(line: String, timeoutMs: Long = 5_000): JsPromise {
    val promise = js.call(line)
    JavaScriptRuntime.runMainLooperUntil(timeoutMs) { promise.settled }
    return promise
  }

  fun events(name: String) = lines.filter { it.startsWith("event ") && it.contains(".$name ") }

  /** Runs the main looper until [done] or [timeoutMs]. */
  fun await(timeoutMs: Long = 5_000, done: () -> Boolean) = JavaScriptRuntime.runMainLooperUntil(timeoutMs, done)

  companion object {
    /** A WebView's request for [url] in its main frame, as the page's navigation makes it. */
    fun mainFrameRequest(url: String) = object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }
  }
}
