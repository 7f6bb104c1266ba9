/*
 * TalriLixNativeCaptcha's challenge through the app's start: the page's messages are delivered as
 * the page would post them, through the device's WebView stand-in.
 */
package cn.talrilix.captcha

import android.os.Looper
import android.webkit.WebResourceError
import android.widget.Button
import android.widget.FrameLayout
import cn.talrilix.android.AppHarness
import host.ShadowWebViewCompat
import java.time.Duration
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

@RunWith(RobolectricTestRunner::class)
class CaptchaModuleTest {
  private lateinit var app: AppHarness

  @Before
  fun start() {
    app = AppHarness()
  }

  /**
   * Starts a challenge without awaiting it, then runs the looper until a WebView has registered
   * its bridge or the promise has settled, as refused requests do; the default origin has an
   * upper-case host, port 443 and a path.
   */
  private fun open(origin: String = "https://Verify.Example.com:443/login", scene: String = "scene-1") =
    app.js.call("""TalriLixNativeCaptcha.presentCaptchaChallenge("pfx", "$scene", "zh-Hant", "$origin")""").also {
      app.await { ShadowWebViewCompat.latest() != null || it.settled }
    }

  /**
   * The assertion fails if no page listener is registered; the 200 ms wait never ends early, which
   * gives the main looper time to handle the message.
   */
  private fun post(data: String, origin: String = "https://verify.example.com", mainFrame: Boolean = true) {
    assertTrue(ShadowWebViewCompat.postMessage(data, origin, mainFrame))
    app.await(200) { false }
  }

  private fun settled(promise: host.JsPromise) = app.await { promise.settled }

  @Test
  fun challengeLoadsThePageAtItsOriginAndResolvesTheVerification() {
    val challenge = open()
    val registration = ShadowWebViewCompat.latest()!!
    // The origin rule is the default origin normalised: the host is lower-cased and the port 443
    // and the path are dropped.
    assertEquals(setOf("https://verify.example.com"), registration.allowedOriginRules)
    assertEquals("mvCaptchaBridge", registration.jsObjectName)
    assertTrue(ShadowDialog.getLatestDialog().isShowing)
    val page = shadowOf(registration.webView).lastLoadDataWithBaseURL
    assertEquals("https://verify.example.com/", page.baseUrl)
    // The page's config placeholder is replaced by JSON, with zh-Hant sent as tw.
    assertTrue(page.data.contains("""{"prefix":"pfx","scene":"scene-1","language":"tw"}"""))
    assertFalse(page.data.contains("__TALRILIX_CAPTCHA_CONFIG__"))

    post("""{"kind":"verified","param":" token-1 "}""")
    assertTrue(settled(challenge))
    // The token is trimmed of its spaces and prefixed with app:. Settling dismisses the dialog and
    // clears the registration.
    assertEquals("app:token-1", challenge.value)
    assertFalse(ShadowDialog.getLatestDialog().isShowing)
    assertNull(ShadowWebViewCompat.latest())
  }

  @Test
  fun closingResolvesNull() {
    val closed = open()
    post("""{"kind":"closed"}""")
    assertTrue(settled(closed))
    assertNull(closed.value)

    val cancelled = open()
    // Child 1 of the WebView's parent is the cancel button; clicking it resolves null without an
    // error code, as a closed message or the back press does.
    val content = ShadowWebViewCompat.latest()!!.webView.parent as FrameLayout
    (content.getChildAt(1) as Button).performClick()
    assertTrue(settled(cancelled))
    assertNull(cancelled.code)
    assertNull(cancelled.value)

    val backPressed = open()
    @Suppress("DEPRECATION")
    ShadowDialog.getLatestDialog().onBackPressed()
    assertTrue(settled(backPressed))
    assertNull(backPressed.code)
    assertNull(backPressed.value)
  }

  @Test
  fun failuresReject() {
    val error = open()
    post("""{"kind":"error"}""")
    assertTrue(settled(error))
    assertEquals("ERR_CAPTCHA_UNAVAILABLE", error.code)

    val blank = open()
    // A verified message whose param is only spaces rejects, as an error message does.
    post("""{"kind":"verified","param":"  "}""")
    assertTrue(settled(blank))
    assertEquals("ERR_CAPTCHA_UNAVAILABLE", blank.code)

    val failedLoad = open()
    val webView = ShadowWebViewCompat.latest()!!.webView
    val request = AppHarness.mainFrameRequest("https://verify.example.com/")
    // A load error for the main-frame request rejects the challenge.
    shadowOf(webView).webViewClient.onReceivedError(webView, request, object : WebResourceError() {
      override fun getErrorCode() = -2
      override fun getDescription() = "host lookup failed"
    })
    assertTrue(settled(failedLoad))
    assertEquals("ERR_CAPTCHA_UNAVAILABLE", failedLoad.code)

    val timedOut = open()
    // The deadline falls between 119 and 121 seconds of main-looper time after the challenge
    // opens.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119))
    assertFalse(timedOut.settled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals("ERR_CAPTCHA_UNAVAILABLE", timedOut.code)
  }

  @Test
  fun messagesFromAnotherOriginOrASubframeAreIgnored() {
    val challenge = open()
    // A verified message from another origin or from a subframe leaves the challenge pending; only
    // the main frame at the allowed origin settles it.
    post("""{"kind":"verified","param":"stolen"}""", origin = "https://evil.example.com")
    post("""{"kind":"verified","param":"framed"}""", mainFrame = false)
    assertFalse(challenge.settled)
    post("""{"kind":"verified","param":"mine"}""")
    assertTrue(settled(challenge))
    assertEquals("app:mine", challenge.value)
  }

  @Test
  fun unusableRequestsAreRefused() {
    val http = open(origin = "http://verify.example.com")
    assertEquals("ERR_CAPTCHA_UNAVAILABLE", http.code)
    val blankScene = open(scene = " ")
    assertEquals("ERR_CAPTCHA_UNAVAILABLE", blankScene.code)
    // Both refusals happen before any dialog is created.
    assertNull(ShadowDialog.getLatestDialog())

    val first = open()
    // A second request while one is open resolves null at once, with no code, and leaves the first
    // one pending.
    val second = app.call("""TalriLixNativeCaptcha.presentCaptchaChallenge("pfx", "scene-1", "en-US", "https://verify.example.com")""")
    assertTrue(second.settled)
    assertNull(second.code)
    assertNull(second.value)
    assertFalse(first.settled)
  }
}
