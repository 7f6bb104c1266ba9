/*
 * TalriLixStore through the app's start: the fixed product answers, and the external checkout in
 * its WebView dialog or in an external wallet app.
 */
package cn.talrilix.store

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import cn.talrilix.android.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives TalriLixStore's JavaScript calls through AppHarness and checks what each call settles to.
 * The product calls answer at once with fixed values. presentExternalCheckout shows a dialog
 * holding a WebView, and the tests end it in one of three ways: by asking the WebView's client
 * about navigations, by clicking the dialog's button, or by pausing and resuming the activity when
 * the checkout is a wallet URL. Each checkout waits until its call settles or a dialog shows, so
 * the later dialog lookups find the newest dialog.
 */
@RunWith(RobolectricTestRunner::class)
class StoreModuleTest {
  private lateinit var app: AppHarness

  @Before
  fun start() {
    app = AppHarness()
  }

  /**
   * referer and returnPrefix are pasted into the script as source. Callers therefore pass a quoted
   * string literal, or the default "null", which the script reads as a null argument. The wait
   * gives up after 1000 ms when neither the call settles nor a dialog shows, as happens for a
   * wallet URL that starts another app.
   */
  private fun checkout(url: String, referer: String = "null", returnPrefix: String = "null") =
    app.js.call("""TalriLixStore.presentExternalCheckout("$url", $referer, $returnPrefix)""").also {
      app.await(1_000) { it.settled || ShadowDialog.getLatestDialog()?.isShowing == true }
    }

  /**
   * Flattens a view tree depth first, each view before its children, so first() in dialogView
   * returns the outermost match.
   */
  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  private fun dialogView(type: Class<out View>) = views(ShadowDialog.getLatestDialog().window!!.decorView).first { type.isInstance(it) }

  /** The page navigates to [url]; answers whether the dialog took the navigation over. */
  private fun navigate(url: String): Boolean {
    val webView = dialogView(WebView::class.java) as WebView
    val request = AppHarness.mainFrameRequest(url)
    // The answer comes from the client that the dialog installed on its WebView, the same client
    // the page's own main-frame navigation would ask. True means the dialog took that URL over.
    return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
  }

  @Test
  fun productFunctionsKeepTheirFixedUnpaidAnswers() {
    assertEquals(mapOf("status" to "cancelled"), app.call("""TalriLixStore.purchaseProduct("pro", "offer")""").value)
    assertEquals(emptyList<Any>(), app.call("TalriLixStore.collectPendingAndCurrentTransactions(true)").value)
    assertEquals(true, app.call("""TalriLixStore.finishTransaction("t1")""").value)
    assertNull(app.call("TalriLixStore.presentManageSubscriptions()").value)
  }

  @Test
  fun checkoutPageLoadsWithRefererAndEndsOnReturn() {
    // Both a referer and a return prefix are given. The custom-scheme URL below still ends the
    // checkout even though it does not begin with the prefix.
    val viaScheme = checkout("https://pay.example.com/order?id=1", "\"https://api.example.com\"", "\"https://shop.example.com/done\"")
    val webView = dialogView(WebView::class.java) as WebView
    assertEquals("https://pay.example.com/order?id=1", shadowOf(webView).lastLoadedUrl)
    // The referer reaches the page as a Referer header on the first load.
    assertEquals(mapOf("Referer" to "https://api.example.com"), shadowOf(webView).lastAdditionalHttpHeaders)
    // A URL outside the return prefix stays in the WebView, because the client answers false.
    assertFalse(navigate("https://pay.example.com/step2"))
    assertTrue(navigate("talrilix://paid"))
    assertTrue(app.await { viaScheme.settled })
    assertEquals("returned", viaScheme.value)
    // Ending on return also dismisses the dialog.
    assertFalse(ShadowDialog.getLatestDialog().isShowing)

    // Without a referer, no extra headers are sent at all: the value is null, not an empty map. A
    // URL that begins with the prefix, query included, ends the checkout.
    val viaPrefix = checkout("https://pay.example.com/order?id=2", returnPrefix = "\"https://shop.example.com/done\"")
    assertNull(shadowOf(dialogView(WebView::class.java) as WebView).lastAdditionalHttpHeaders)
    assertTrue(navigate("https://shop.example.com/done?ok=1"))
    assertTrue(app.await { viaPrefix.settled })
    assertEquals("returned", viaPrefix.value)
  }

  @Test
  fun closeButtonCancels() {
    // The first Button in the dialog's view tree is taken as its close button, and clicking it
    // settles the call with "cancelled".
    val closed = checkout("https://pay.example.com/order")
    (dialogView(Button::class.java) as Button).performClick()
    assertTrue(app.await { closed.settled })
    assertEquals("cancelled", closed.value)
  }

  @Test
  fun walletUrlOpensTheAppAndReturnsOnForeground() {
    // A wallet URL is not loaded in the WebView. The app starts an ACTION_VIEW activity for it,
    // and the call stays open until the app returns to the foreground.
    val wallet = checkout("weixin://wxpay/bizpayurl?pr=abc")
    val opened = shadowOf(app.activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals("weixin://wxpay/bizpayurl?pr=abc", opened.dataString)
    assertFalse(wallet.settled)
    app.controller.pause()
    app.controller.resume()
    assertTrue(app.await { wallet.settled })
    assertEquals("returned", wallet.value)
  }

  @Test
  fun unusableUrlsCancel() {
    // A file URL and a blank string each settle "cancelled" at once, and no dialog is ever
    // created.
    assertEquals("cancelled", checkout("file:///sdcard/pay.html").value)
    assertEquals("cancelled", checkout("  ").value)
    assertNull(ShadowDialog.getLatestDialog())
  }
}
