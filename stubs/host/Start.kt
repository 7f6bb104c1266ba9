/*
 * The app's start under Robolectric, the Android host here: it creates MainApplication, starts
 * MainActivity with its React host and modules, then runs the JavaScript calls read from standard
 * input. The device plays a user who has granted the microphone and notifications, an Opus codec
 * (DeviceOpusCodec), and a microphone, recorder and media player (DeviceAudio). The lines keep the
 * pauses with which they came (JavaScriptRuntime.main reads them from its start, before the app is
 * up). Each call's outcome is awaited for up to five seconds; the main looper and its clock keep
 * running, also between lines, so a later outcome or an event is printed when it comes.
 */
package host

import android.Manifest
import cn.talrilix.android.MainActivity
import com.facebook.react.ReactApplication
import java.util.concurrent.BlockingQueue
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
  shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, DeviceAudio.Recorder::class],
  instrumentedPackages = ["androidx.webkit"],
)
class Start {
  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    DeviceOpusCodec.install()
    DeviceAudio.install()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val out = System.out
    val js = JavaScriptRuntime.of(application) { line -> synchronized(out) { out.println(line) } }
    @Suppress("UNCHECKED_CAST")
    val input = System.getProperties()[JavaScriptRuntime.INPUT] as BlockingQueue<Map.Entry<Long, String?>>
    var previous: Pair<Long, Long>? = null // the previous line's arrival and run, in nanoseconds
    while (true) {
      var next: Map.Entry<Long, String?>? = null
      while (next == null) JavaScriptRuntime.runMainLooperUntil(1_000) { input.poll()?.also { next = it } != null }
      val (arrival, line) = next!!
      // Keeps the pause between this line and the previous one, as they came.
      previous?.let { (lastArrival, lastRun) ->
        JavaScriptRuntime.runMainLooperUntil((arrival - lastArrival - (System.nanoTime() - lastRun)) / 1_000_000) { false }
      }
      previous = arrival to System.nanoTime()
      if (line == null) break
      if (line.isBlank()) continue
      val promise = js.call(line)
      JavaScriptRuntime.runMainLooperUntil(5_000) { promise.settled }
    }
    activity.pause().stop().destroy()
    (application as ReactApplication).reactHost.destroy()
    JavaScriptRuntime.runMainLooperUntil(200) { false }
  }
}
