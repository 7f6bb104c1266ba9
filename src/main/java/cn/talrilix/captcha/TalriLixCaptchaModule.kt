/*
 * Shows a human-verification page in a full-screen dialog and returns its outcome through a
 * promise. The page is a bundled HTML asset with a JSON config inlined into it. It is loaded into
 * a WebView under an https origin, and the page reports back through a web message listener. Every
 * ending funnels into one local settle function: a token, a cancel or dismissal, an error, the
 * timeout, or host teardown. That function tears down the views and settles the promise once. The
 * cancelActive field holds that settle while a challenge is open, so only one challenge runs at a
 * time.
 */
package cn.talrilix.captcha

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.URI
import java.util.Locale
import org.json.JSONObject

class TalriLixCaptchaModule : Module() {
  /**
   * Listener callbacks, page errors and destroy hooks are all posted here, so settle always runs
   * on the main thread that owns the dialog and WebView.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Non-null exactly while a challenge is showing; it is set in present and cleared in settle.
   */
  private var cancelActive: (() -> Unit)? = null

  override fun definition() = ModuleDefinition {
    Name("TalriLixNativeCaptcha")

    // Runs on the main queue because it builds views and a dialog.
    AsyncFunction("presentCaptchaChallenge") { prefix: String, scene: String, language: String, originUrl: String, promise: Promise ->
      present(prefix, scene, language, originUrl, promise)
    }.runOnQueue(Queues.MAIN)

    // Settle any active challenge when the host Activity is destroyed.
    OnActivityDestroys { main.post { cancelActive?.invoke() } }
    // Also settle any active challenge when the module is torn down.
    OnDestroy { main.post { cancelActive?.invoke() } }
  }

  /**
   * Reduces an https URL to its scheme+host+port origin; anything else (other schemes,
   * user info, unparsable input) yields null.
   */
  private fun httpsOrigin(value: String): String? {
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    if (!uri.scheme.equals("https", ignoreCase = true) || uri.userInfo != null) return null
    return when {
      uri.port == -1 || uri.port == 443 -> "https://$host"
      else -> "https://$host:${uri.port}"
    }
  }

  private fun present(prefix: String, scene: String, language: String, originUrl: String, promise: Promise) {
    val activity = appContext.currentActivity
    val origin = httpsOrigin(originUrl)
    // Any unusable activity, a non-https origin, a blank prefix or scene, or no WebMessageListener
    // support rejects before any view is created.
    if (
      activity == null ||
      activity.isFinishing ||
      activity.isDestroyed ||
      origin == null ||
      prefix.isBlank() ||
      scene.isBlank() ||
      !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    ) {
      reject(promise)
      return
    }

    // A second request while a challenge is active resolves null, like a cancel.
    if (cancelActive != null) {
      promise.resolve(null)
      return
    }

    // Only these two tags are mapped; any other value, including an empty one, selects cn.
    val captchaLanguage = when (language) {
      "en-US" -> "en"
      "zh-Hant" -> "tw"
      else -> "cn"
    }
    val configJson = JSONObject()
      .put("prefix", prefix)
      .put("scene", scene)
      .put("language", captchaLanguage)
      .toString()
      .replace("<", "\\u003c")
    // The config replaces the placeholder text in the asset.
    val html = activity.assets.open("talrilix-captcha.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
      .replace("__TALRILIX_CAPTCHA_CONFIG__", configJson)

    val webView = WebView(activity)
    val dialog = Dialog(activity)
    // Makes settle idempotent. When settle calls dismiss, the dismiss listener calls settle again
    // and returns here.
    var settled = false
    var timeout: Runnable? = null

    // Cancels the timeout and frees cancelActive for the next request. It removes the listener and
    // destroys the WebView before settling the promise.
    fun settle(resolution: String? = null, isError: Boolean = false) {
      if (settled) return
      settled = true
      timeout?.let(main::removeCallbacks)
      cancelActive = null
      WebViewCompat.removeWebMessageListener(webView, BRIDGE_NAME)
      dialog.dismiss()
      (webView.parent as? ViewGroup)?.removeView(webView)
      webView.destroy()
      // Failures reject; a cancel resolves null and a verification resolves its token.
      if (isError) reject(promise)
      else promise.resolve(resolution)
    }
    cancelActive = { settle(resolution = null) }

    webView.setBackgroundColor(Color.TRANSPARENT)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    // Turns off file and content URL access; the mixed-content mode below blocks http resources on
    // the https page.
    webView.settings.allowFileAccess = false
    webView.settings.allowContentAccess = false
    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    // The WebView must not navigate away from the loaded page.
    webView.webViewClient = object : WebViewClient() {
      // Returning true cancels the load; subframe navigations are still allowed.
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        request.isForMainFrame // block all main-frame navigations

      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Posted so settle runs from the main handler rather than inside the WebView callback.
        if (request.isForMainFrame) main.post { settle(isError = true) } // a failed page load rejects
      }
    }

    // Only messages from the same-origin main frame are accepted.
    val listener = object : WebViewCompat.WebMessageListener {
      override fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy) {
        if (!isMainFrame || httpsOrigin(sourceOrigin.toString()) != origin) return
        // Null or malformed data becomes null and is ignored below.
        val data = runCatching { JSONObject(message.data ?: "") }.getOrNull()
        main.post {
          // A verification token only becomes the success result; a failed challenge rejects.
          when (data?.optString("kind")) {
            "verified" -> {
              // Only a non-blank string counts; numbers or missing values reject. The result is
              // prefixed with app:.
              val param = (data?.opt("param") as? String)?.trim()
              if (param.isNullOrEmpty()) settle(isError = true)
              else settle(resolution = "app:$param")
            }
            "error" -> settle(isError = true)
            "closed" -> settle()
            else -> Unit // other message kinds are ignored
          }
        }
      }
    }

    // The origin set limits the injected bridge object to pages from that origin.
    WebViewCompat.addWebMessageListener(webView, BRIDGE_NAME, setOf(origin), listener)
    // Full-screen dialog: the WebView with a cancel button in the top-end corner.
    val cancelButton = Button(activity).apply {
      setText(android.R.string.cancel)
      setOnClickListener { settle(resolution = null) }
    }
    val content = FrameLayout(activity).apply {
      addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
      addView(cancelButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }
    dialog.setContentView(content)
    // A back-press dismissal resolves null through settle.
    dialog.setOnDismissListener { settle() }
    dialog.setCanceledOnTouchOutside(false)
    // Transparent window background with a light dim over the scene behind it.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog.window?.setDimAmount(0.35f)
    dialog.show()
    // Applied after show so the window spans the whole screen.
    dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)

    // An unfinished challenge rejects after two minutes.
    val abort = Runnable { settle(isError = true) }
    timeout = abort
    main.postDelayed(abort, 120_000L)

    // The base URL gives the inline page the validated origin, which the listener's origin set and
    // source check rely on.
    webView.loadDataWithBaseURL("$origin/", html, "text/html", "UTF-8", null)
  }

  /**
   * Every failure path uses this same code and message.
   */
  private fun reject(promise: Promise) = promise.reject("ERR_CAPTCHA_UNAVAILABLE", "Human verification is unavailable.", null)

  private companion object {
    // The name under which the bridge object is exposed to the page's scripts.
    const val BRIDGE_NAME = "mvCaptchaBridge"
  }
}
