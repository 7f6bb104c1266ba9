/*
 * TalriLixDuplexAudio's jobs through the app's start, with the device's microphone, speaker,
 * recorder, player and Opus codec played by Robolectric's shadows and the start's device stand-ins.
 */
package cn.talrilix.duplexaudio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.util.Base64
import cn.talrilix.android.AppHarness
import cn.talrilix.android.MainActivity
import host.DeviceAudio
import host.DeviceOpusCodec
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DuplexAudioModuleTest {
  private lateinit var app: AppHarness

  @Before
  fun start() {
    app = AppHarness()
  }

  /**
   * Grants RECORD_AUDIO in the application's shadow, so starting a capture does not ask the user.
   */
  private fun grantMicrophone() = shadowOf(app.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

  private fun diagnostics() = app.call("TalriLixDuplexAudio.getCaptureDiagnostics()").value as Map<*, *>

  /** 20 ms of a 24 kHz tone as 16-bit little-endian PCM. */
  private fun tone(samples: Int = 480): ByteArray {
    // Each sample is 8000·sin(0.3·i), inside the 16-bit range, and is stored as two bytes, so the
    // default 480 samples give 960 bytes.
    val buffer = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(samples) { buffer.putShort((8000 * sin(it * 0.3)).toInt().toShort()) }
    return buffer.array()
  }

  /**
   * Renders bytes as a JSON array of unsigned values: byte -1 becomes 255, so the script sees only
   * 0 to 255.
   */
  private fun json(bytes: ByteArray) = bytes.joinToString(",", "[", "]") { (it.toInt() and 0xFF).toString() }

  @Test
  fun fullDuplexSendsMicrophoneFramesAndPlaysQueuedPcm() {
    grantMicrophone()
    // The microphone hears a ramp of sample values, repeating.
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      // The counter runs across reads, so each read continues the ramp where the last one stopped,
      // and the first read starts at 0.
      var next = 0
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = (next++ % 100).toByte()
        return sizeInBytes
      }
    })
    val written = CopyOnWriteArrayList<Int>()
    // Sums the byte counts written to any track, to check how much queued PCM reached playback.
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data.size }
    app.call("""TalriLixDuplexAudio.addListener("onCapturePcmFrame")""")
    assertNull(app.call("TalriLixDuplexAudio.startDuplexSession(false)").code)
    // Two frames are awaited so that capture is known to repeat and not just to start once.
    assertTrue(app.await { app.events("onCapturePcmFrame").size >= 2 })
    // Pulls the pcmBase64 field out of the first event line's JSON and decodes it.
    val frame = Base64.decode(app.events("onCapturePcmFrame").first().substringAfter("\"pcmBase64\":\"").substringBefore('"'), 0)
    // 960 bytes is 480 16-bit samples, 20 ms at the 24000 Hz input rate asserted below.
    assertEquals(960, frame.size)
    // The first frame is the ramp from the first read: bytes 0 to 99, repeating.
    assertArrayEquals(ByteArray(960) { (it % 100).toByte() }, frame)
    val diagnostics = diagnostics()
    assertEquals(true, diagnostics["running"])
    assertEquals(true, diagnostics["capturesMicrophone"])
    assertEquals(24000, diagnostics["inputSampleRate"])

    app.call("TalriLixDuplexAudio.enqueuePlaybackPcm(${json(tone(480))}, 24000)")
    app.call("TalriLixDuplexAudio.enqueuePlaybackPcm(${json(tone(320))}, 16000)")
    // Both chunks reach the track at 24 kHz: 480 samples each.
    assertTrue(app.await { written.sum() >= 1920 })
    // The cursor is polled until playback has moved it past 0; clearing the buffer then resets it
    // to 0.
    assertTrue(app.await { (app.call("TalriLixDuplexAudio.getPlaybackCursorMs()").value as Int) > 0 })
    app.call("TalriLixDuplexAudio.clearPlaybackBuffer()")
    assertEquals(0, app.call("TalriLixDuplexAudio.getPlaybackCursorMs()").value)

    assertNull(app.call("TalriLixDuplexAudio.stopDuplexSession()").code)
    assertEquals(false, diagnostics()["running"])
  }

  @Test
  fun deniedMicrophoneRejects() {
    // The microphone is not granted here, so this start asks for permission, and its promise stays
    // pending until the answer below.
    val promise = app.js.call("TalriLixDuplexAudio.startDuplexSession(null)")
    assertTrue(app.await { shadowOf(app.activity).peekNextStartedActivityForResult() != null })
    val request = shadowOf(app.activity).nextStartedActivityForResult
    // The request is the androidx multiple-permissions contract's intent, and it asks for
    // RECORD_AUDIO alone.
    assertEquals(
      listOf(Manifest.permission.RECORD_AUDIO),
      request.intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")?.toList(),
    )
    val answer = Intent().putExtra(
      "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS",
      intArrayOf(PackageManager.PERMISSION_DENIED),
    )
    // Answering the request as the system would, with one denied grant result, is what settles the
    // pending start.
    shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
    assertTrue(app.await { promise.settled })
    assertEquals("MIC_PERMISSION_DENIED", promise.code)
  }

  @Test
  fun startWithoutMicrophoneOnlyPlays() {
    // Passing true starts a session without capture, so it succeeds with no microphone permission
    // and reports capturesMicrophone as false.
    assertNull(app.call("TalriLixDuplexAudio.startDuplexSession(true)").code)
    val diagnostics = diagnostics()
    assertEquals(true, diagnostics["running"])
    assertEquals(false, diagnostics["capturesMicrophone"])
  }

  @Test
  fun outputEnvironmentReadsTheMediaVolume() {
    val audio = app.application.getSystemService(AudioManager::class.java)!!
    // The volume is set to half the maximum by integer division, so the reported fraction of the
    // maximum may lie 0.05 either side of 0.5.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
    val environment = app.call("TalriLixDuplexAudio.getAudioOutputEnvironment()").value as Map<*, *>
    assertEquals(0.5, environment["outputVolume"] as Double, 0.05)
    assertEquals(false, environment["hasExternalHeadset"])
  }

  @Test
  fun opusRoundTripsThroughTheCodec() {
    DeviceOpusCodec.install()
    val encoded = app.call("TalriLixDuplexAudio.encodeOpus24k(${json(tone())})")
    val packet = encoded.value as ByteArray
    // One 960-byte PCM frame encodes to a non-empty packet smaller than itself, and the packet
    // decodes back to 960 bytes, one full frame.
    assertTrue(packet.isNotEmpty() && packet.size < 960)
    val decoded = app.call("TalriLixDuplexAudio.decodeOpus24k(${json(packet)})").value as ByteArray
    assertEquals(960, decoded.size)
  }

  @Test
  fun fileRecordingGivesAFileThatPlaysForItsLength() {
    grantMicrophone()
    DeviceAudio.install()
    // A stop right after the start fails on the device: it gives no recording and leaves no file.
    val quick = File(app.application.cacheDir, "rec/quick.m4a")
    val quickStart = app.js.call("""TalriLixDuplexAudio.startFileRecording("${quick.path}")""")
    val quickStop = app.js.call("TalriLixDuplexAudio.stopFileRecording()")
    assertTrue(app.await { quickStart.settled && quickStop.settled })
    assertNull(quickStop.value)
    assertFalse(quick.exists())

    val file = File(app.application.cacheDir, "rec/take.m4a")
    assertNull(app.call("""TalriLixDuplexAudio.startFileRecording("${file.path}")""").code)
    // Runs the looper for 300 ms so the recording has a length; the reported duration must be at
    // least that.
    app.await(300) { false }
    val result = app.call("TalriLixDuplexAudio.stopFileRecording()").value as Map<*, *>
    assertEquals("file://${file.path}", result["uri"])
    val durationMs = result["durationMs"] as Int
    assertTrue(durationMs >= 300)
    // A second stop, with nothing recording, resolves null rather than rejecting.
    assertNull(app.call("TalriLixDuplexAudio.stopFileRecording()").value)

    app.call("""TalriLixDuplexAudio.addListener("onFilePlaybackEnded")""")
    val playedAt = System.currentTimeMillis()
    assertNull(app.call("""TalriLixDuplexAudio.playAudioFile("${result["uri"]}", 0, 0, 1, false)""").code)
    assertTrue(app.await { app.events("onFilePlaybackEnded").isNotEmpty() })
    // The end event comes no sooner than the recorded duration, with 50 ms allowed for timing.
    assertTrue(System.currentTimeMillis() - playedAt >= durationMs - 50)
  }

  @Test
  fun filePlaybackEndsWithItsUriAndStops() {
    val file = File(app.application.cacheDir, "clip.m4a").apply { writeBytes(ByteArray(16)) }
    // Registers the file's path with a 200 ms length in the media player shadow, so the file can
    // be prepared and played.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(200, 0))
    app.call("""TalriLixDuplexAudio.addListener("onFilePlaybackEnded")""")
    assertNull(app.call("""TalriLixDuplexAudio.playAudioFile("${file.path}", 0, 0, 1, false)""").code)
    assertTrue(app.await { app.events("onFilePlaybackEnded").isNotEmpty() })
    // Exactly one end event arrives, and it carries the uri as it was passed.
    assertEquals("""event TalriLixDuplexAudio.onFilePlaybackEnded {"uri":"${file.path}"}""", app.events("onFilePlaybackEnded").single())

    // A looping slice whose end lies past the file's end loops instead of ending.
    app.call("""TalriLixDuplexAudio.playAudioFile("${file.path}", 50, 1000, 1, true)""")
    // The slice from 50 to 1000 ms loops on a 200 ms file, so after 600 ms of looper time the
    // count is still one.
    app.await(600) { false }
    assertEquals(1, app.events("onFilePlaybackEnded").size)
    app.call("TalriLixDuplexAudio.stopAudioFile()")

    // A slice from 0 to 100 ms of a longer file ends at its end.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(5000, 0))
    app.call("""TalriLixDuplexAudio.playAudioFile("${file.path}", 0, 100, 1, false)""")
    // The 100 ms slice ends well inside the 2 s wait and raises the count to two.
    assertTrue(app.await(2_000) { app.events("onFilePlaybackEnded").size == 2 })

    // Stopped playback ends without the event.
    app.call("""TalriLixDuplexAudio.playAudioFile("${file.path}", 0, 0, 1, false)""")
    // Playback is stopped right after it starts, and 500 ms later the count is still two.
    app.call("TalriLixDuplexAudio.stopAudioFile()")
    app.await(500) { false }
    assertEquals(2, app.events("onFilePlaybackEnded").size)

    // A missing file resolves without playing.
    assertNull(app.call("""TalriLixDuplexAudio.playAudioFile("/no/such.m4a", 0, 0, 1, false)""").code)
    assertEquals(2, app.events("onFilePlaybackEnded").size)
  }

  @Test
  fun keychainRoundTripsAndSurvivesANewModule() {
    assertNull(app.call("""TalriLixDuplexAudio.keychainGet("token")""").value)
    app.call("""TalriLixDuplexAudio.keychainSet("token", "secret")""")
    assertEquals("secret", app.call("""TalriLixDuplexAudio.keychainGet("token")""").value)
    // The activity and host are torn down and a new activity is built, so the reads below go
    // through a fresh runtime's context.
    app.controller.pause().stop().destroy()
    app.application.reactHost.destroy()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val again = host.JavaScriptRuntime.of(app.application) {}
    val read = host.JsPromise()
    // callFunction is driven directly with a JsPromise whose value is read without running the
    // looper; the stored value survives into the new module.
    again.appContext.callFunction("TalriLixDuplexAudio", "keychainGet", listOf("token"), read)
    assertEquals("secret", read.value)
    // A delete through the first harness's runtime is seen by the new runtime's read, so both use
    // the same storage.
    app.call("""TalriLixDuplexAudio.keychainDelete("token")""")
    val deleted = host.JsPromise()
    again.appContext.callFunction("TalriLixDuplexAudio", "keychainGet", listOf("token"), deleted)
    assertNull(deleted.value)
  }
}
