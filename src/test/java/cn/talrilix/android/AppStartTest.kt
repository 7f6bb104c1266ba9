/*
 * The app's start: MainApplication's setup, MainActivity through the React host, one JavaScript
 * call into each module, and the back press on older Android.
 */
package cn.talrilix.android

import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultSoLoader
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import host.ShadowWebViewCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun applicationStoresStableLevelAndItsFlags() {
    // Building the harness runs MainApplication's setup and the activity's start, so the static
    // state asserted below must already be set by then.
    AppHarness()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(SoLoader.initialized)
    assertTrue(ReactNativeFeatureFlagsCxxInterop.overrides is ReactNativeFeatureFlagsOverrides_RNOSS_Stable_Android)
    assertTrue(DefaultSoLoader.loaded)
    assertTrue(isEdgeToEdgeFeatureFlagOn)
  }

  @Test
  fun startCallsEachModuleThroughTheHost() {
    val app = AppHarness()
    // The host registers exactly these four module names, and the React context's current activity
    // is the one the harness built.
    assertEquals(setOf("TalriLixNativeCaptcha", "TalriLixDuplexAudio", "TalriLixStore", "TalriLixSystem"), app.js.appContext.modules.keys)
    assertEquals(app.activity, app.js.appContext.currentActivity)
    // Under the test runtime the store reports its environment as unknown, and a query for two
    // product ids resolves to an empty list rather than rejecting.
    assertEquals("unknown", app.call("TalriLixStore.getStoreEnvironment()").value)
    assertEquals(emptyList<Any>(), app.call("""TalriLixStore.fetchProducts(["a","b"])""").value)
    val environment = app.call("TalriLixSystem.getDeviceEnvironment()").value as Map<*, *>
    assertEquals("Android ${Build.VERSION.RELEASE}", environment["osVersion"])
    assertEquals(0, app.call("TalriLixDuplexAudio.getPlaybackCursorMs()").value)
    // A challenge without an https origin is refused before any view is made.
    assertEquals("ERR_CAPTCHA_UNAVAILABLE", app.call("""TalriLixNativeCaptcha.presentCaptchaChallenge("p", "s", "en-US", "http://a.cn")""").code)
    // Calling a function the module lacks rejects the promise with its own code rather than
    // throwing out of the harness.
    val missing = app.call("TalriLixStore.nothing()")
    assertEquals("ERR_FUNCTION_NOT_FOUND", missing.code)
    // Lines keep call order: the first is the first call's result, printed as result,
    // module.function, then the JSON value.
    assertEquals("result TalriLixStore.getStoreEnvironment \"unknown\"", app.lines.first())
  }

  @Test
  fun backPressOnApi30MovesTheTaskBack() {
    val app = AppHarness()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is forced to 30 and restored in finally, so other tests sharing the sandbox see the
    // real level even if the back press throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      @Suppress("DEPRECATION")
      app.activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // At level 30 the back press only moves the task to the back, and the activity is not
    // finishing.
    assertTrue(shadowOf(app.activity).isTaskMovedToBack)
    assertFalse(app.activity.isFinishing)
  }

  @Test
  fun backPressOnNewerAndroidFinishes() {
    val app = AppHarness()
    @Suppress("DEPRECATION")
    app.activity.onBackPressed()
    // At the runner's default SDK level the same press finishes the activity instead.
    assertTrue(app.activity.isFinishing)
  }

  @Test
  fun tearingTheHostDownEndsTheModulesWork() {
    val app = AppHarness()
    app.call("TalriLixDuplexAudio.startDuplexSession(true)")
    // Not awaited, so the challenge is still open when the host is destroyed; the wait below only
    // makes sure its WebView exists first.
    val challenge = app.js.call("""TalriLixNativeCaptcha.presentCaptchaChallenge("p", "s", "en-US", "https://a.cn")""")
    assertTrue(app.await { ShadowWebViewCompat.latest() != null })
    app.application.reactHost.destroy()
    assertTrue(app.await { challenge.settled })
    // Destroying the host settles the open challenge with null and stops the duplex session
    // started above.
    assertNull(challenge.value)
    val diagnostics = app.call("TalriLixDuplexAudio.getCaptureDiagnostics()").value as Map<*, *>
    assertEquals(false, diagnostics["running"])
  }
}
