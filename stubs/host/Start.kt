/*
 * The app's start under Robolectric, the Android host here: it creates MainApplication, starts
 * MainActivity with its React host and modules, then runs the JavaScript calls read from standard
 * input. The device plays a user who has granted the microphone and notifications, and an Opus
 * codec (DeviceOpusCodec). Each call's outcome is awaited for up to five seconds while the main
 * looper runs; a later outcome is printed when it comes.
 */
package host

import android.Manifest
import cn.talrilix.android.MainActivity
import com.facebook.react.ReactApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(
  sdk = [35],
  shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class],
  instrumentedPackages = ["androidx.webkit"],
)
class Start {
  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    DeviceOpusCodec.install()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val out = System.out
    val js = JavaScriptRuntime.of(application) { line -> synchronized(out) { out.println(line) } }
    System.`in`.bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { line ->
      val promise = js.call(line)
      JavaScriptRuntime.runMainLooperUntil(5_000) { promise.settled }
    }
    activity.pause().stop().destroy()
    (application as ReactApplication).reactHost.destroy()
    JavaScriptRuntime.runMainLooperUntil(200) { false }
  }
}
