/*
 * Exposes an Expo store module whose product and transaction functions return fixed values, and
 * whose presentExternalCheckout opens a payment URL. A wallet scheme URL is handed to the system;
 * an http or https URL is shown in a full-screen WebView dialog. Each checkout ends by resolving
 * its promise once, with either "returned" or "cancelled". Two nullable callbacks hold the state
 * of the active session, and lifecycle hooks call them on the main thread. Every exit from a
 * session clears both callbacks so that a new session can start.
 */
package cn.talrilix.store

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Locale

/**
 * 商店模块：商品与交易接口返回固定结果；外部收银台在 WebView 对话框中加载，
 * 遇到 `talrilix://` 或返回地址前缀时结束会话。
 */
class TalriLixStoreModule : Module() {
  /**
   * Lifecycle hooks and WebView navigation results are posted through this main-looper Handler, so
   * settle and the shared callbacks always run on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Set only while a checkout session is open and called when the activity returns to the
   * foreground; every session exit sets it back to null.
   */
  private var onForegroundResume: (() -> Unit)? = null
  /**
   * When this is non-null a session is active and a second presentCheckout call resolves
   * "cancelled"; it is called when the activity or the module is destroyed.
   */
  private var cancelActiveSession: (() -> Unit)? = null

  private fun launchExternalWalletUri(activity: Activity, rawUrl: String): Boolean {
    return runCatching {
      val intent = if (rawUrl.startsWith("intent://", ignoreCase = true)) {
        Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME).apply {
          // 网页传入的 intent 只允许隐式、可浏览的跳转
          addCategory(Intent.CATEGORY_BROWSABLE)
          component = null
          selector = null
        }
      } else {
        Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl))
      }
      // NEW_TASK starts the external app in its own task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      activity.startActivity(intent)
      true
    }.getOrElse { false }
  }

  /**
   * @param returnUrlPrefix 收银台的返回地址前缀；页面跳转到以此开头的地址时视为支付完成，与 `talrilix://` 并行生效。
   */
  private fun presentCheckout(
    launchUrl: String,
    refererOrigin: String?,
    returnUrlPrefix: String?,
    promise: Promise,
  ) {
    // Every path resolves the promise exactly once: with "cancelled" on an early return, or later
    // through the wallet callbacks or settle.
    val activity = appContext.currentActivity
    val trimmed = launchUrl.trim()
    if (activity == null || activity.isFinishing || activity.isDestroyed || trimmed.isEmpty()) {
      promise.resolve("cancelled")
      return
    }

    if (cancelActiveSession != null) {
      // 同一时刻仅允许一个收银会话。
      promise.resolve("cancelled")
      return
    }

    val launchUri = runCatching { Uri.parse(trimmed) }.getOrNull()
    // The scheme is lowercased with Locale.ROOT, so "HTTPS" still matches; an unparsable URL gives
    // an empty scheme and ends in "cancelled".
    val launchScheme = launchUri?.scheme?.lowercase(Locale.ROOT).orEmpty()
    // 外部钱包 scheme：直接调起系统意图，不在 WebView 内加载；回到前台或会话被取消时按 returned 结束。
    if (launchScheme in EXTERNAL_WALLET_SCHEMES) {
      val opened = launchExternalWalletUri(activity, trimmed)
      if (!opened) {
        promise.resolve("cancelled")
        return
      }
      // No dialog exists on this path, so either callback resolves "returned" and clears both
      // fields; settled stops a second firing.
      var settled = false
      onForegroundResume = {
        if (!settled) {
          settled = true
          onForegroundResume = null
          cancelActiveSession = null
          promise.resolve("returned")
        }
      }
      cancelActiveSession = {
        if (!settled) {
          settled = true
          onForegroundResume = null
          cancelActiveSession = null
          promise.resolve("returned")
        }
      }
      return
    }
    // Any other scheme, such as "file", resolves "cancelled" without opening a dialog.
    if (launchScheme != "https" && launchScheme != "http") {
      promise.resolve("cancelled")
      return
    }

    var settled = false
    val apiRef = refererOrigin?.trim()?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
    // A blank prefix becomes null, because an empty prefix would match every URL through
    // startsWith.
    val httpsReturnPrefix = returnUrlPrefix?.trim()?.takeIf { it.isNotEmpty() }

    // Dismissing here fires the dismiss listener, but settled is already true, so the result is
    // not resolved twice.
    fun settle(outcome: String, dialog: Dialog, webView: WebView?) {
      if (settled) return
      settled = true
      onForegroundResume = null
      cancelActiveSession = null
      runCatching { dialog.dismiss() }
      if (webView != null) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
      }
      promise.resolve(outcome)
    }

    // The WebView and dialog are created before the callbacks so that the closures can capture
    // them.
    val webView = WebView(activity)
    val dialog = Dialog(activity)

    // 仅在曾由本模块拉起外部钱包后，回到前台才结算，否则普通的前后台切换会错误地结束会话。
    var launchedExternalWallet = false

    onForegroundResume = {
      if (!settled && launchedExternalWallet) {
        settle("returned", dialog, webView)
      }
    }

    cancelActiveSession = {
      if (!settled) {
        settle(if (launchedExternalWallet) "returned" else "cancelled", dialog, webView)
      }
    }

    webView.setBackgroundColor(Color.WHITE)
    // JavaScript and DOM storage are on for checkout pages; file and content access are off and
    // mixed content is blocked.
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.settings.allowFileAccess = false
    webView.settings.allowContentAccess = false
    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

    webView.webViewClient =
      object : WebViewClient() {
        // Returning true means the WebView does not load the URL itself.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
          val urlStr = request.url?.toString().orEmpty()
          if (urlStr.isEmpty()) return false

          val uri = request.url
          val scheme = uri?.scheme?.lowercase(Locale.ROOT).orEmpty()

          if (scheme == "talrilix" || scheme == "talrilix-internal") {
            // The call is posted rather than made directly, so the dialog is dismissed and the
            // WebView destroyed after this callback has returned.
            main.post { settle("returned", dialog, webView) }
            return true
          }

          if (httpsReturnPrefix != null && urlStr.startsWith(httpsReturnPrefix)) {
            main.post { settle("returned", dialog, webView) }
            return true
          }

          // Returns true even when the launch fails, so the page stays put; the flag is set only
          // on success, and it makes a later foreground return or close count as "returned".
          if (scheme in EXTERNAL_WALLET_SCHEMES || scheme == "intent") {
            val opened = launchExternalWalletUri(activity, urlStr)
            if (opened) {
              launchedExternalWallet = true
            }
            return true
          }

          // The URL is loaded again with the Referer header only when it contains that host string
          // and a referer is present.
          if (apiRef != null && urlStr.contains("wx.tenpay.com")) {
            view.loadUrl(urlStr, mapOf("Referer" to apiRef))
            return true
          }

          // Returning false lets the WebView follow the link as usual.
          return false
        }
      }

    val container = FrameLayout(activity)
    container.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

    val closeBtn = Button(activity).apply {
      setText(android.R.string.cancel)
      setOnClickListener { settle(if (launchedExternalWallet) "returned" else "cancelled", dialog, webView) }
    }
    container.addView(
      closeBtn,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.TOP or Gravity.END,
      ),
    )

    dialog.setContentView(container)
    // Outside touches are disabled below, so this listener runs on back presses and on dismissals
    // made by settle.
    dialog.setOnDismissListener {
      // 任意 dismiss：若已拉起过外部钱包则判定 returned，否则 cancelled。
      if (!settled) {
        settle(if (launchedExternalWallet) "returned" else "cancelled", dialog, webView)
      }
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
    dialog.show()
    // The window is sized after show() so that the dialog fills the screen.
    dialog.window?.setLayout(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    )

    if (apiRef != null) {
      // The first page load also carries the Referer header when a valid origin was given.
      webView.loadUrl(trimmed, mapOf("Referer" to apiRef))
    } else {
      webView.loadUrl(trimmed)
    }
  }

  override fun definition() =
    ModuleDefinition {
      Name("TalriLixStore")

      Events("onTransactionUpdate")

      // 以下商品与交易接口返回固定结果。
      AsyncFunction("getStoreEnvironment") {
        "unknown"
      }

      // These functions ignore their arguments and return the same values on every call.
      AsyncFunction("fetchProducts") { productIds: List<String> ->
        emptyList<Any>()
      }

      AsyncFunction("purchaseProduct") { productId: String, offerToken: String ->
        mapOf("status" to "cancelled")
      }

      AsyncFunction("collectPendingAndCurrentTransactions") { includeCurrent: Boolean ->
        emptyList<Any>()
      }

      AsyncFunction("finishTransaction") { transactionId: String ->
        true
      }

      AsyncFunction("presentManageSubscriptions") {
      }

      // This runs on the main queue because presentCheckout creates a Dialog and a WebView.
      AsyncFunction("presentExternalCheckout") { launchUrl: String, refererOrigin: String?, returnUrlPrefix: String?, promise: Promise ->
        presentCheckout(launchUrl, refererOrigin, returnUrlPrefix, promise)
      }.runOnQueue(Queues.MAIN)

      // Posting defers the callback to the main thread; if no session is active, the null-safe
      // call does nothing.
      OnActivityEntersForeground { main.post { onForegroundResume?.invoke() } }
      OnActivityDestroys { main.post { cancelActiveSession?.invoke() } }
      OnDestroy { main.post { cancelActiveSession?.invoke() } }
    }

  companion object {
    // 直接交由系统打开的外部钱包 scheme。
    val EXTERNAL_WALLET_SCHEMES = setOf("weixin", "alipays", "alipayqr")
  }
}
