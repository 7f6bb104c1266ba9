/*
 * Stand-in for the device's microphone, recorder and media player. The microphone hears a steady
 * 440 Hz tone and gives it at its real pace. The recorder (Recorder, a Robolectric shadow) writes
 * what the microphone heard while it recorded into its output file, as 16-bit mono PCM in a WAV
 * file; like a device's AAC recorder, its stop fails when it heard less than one 1024-sample frame,
 * leaving the file it began. The player takes a file's length from the file: a WAV file's from its
 * header, any other file's as audio at the 64 kbps the app records at. It plays at normal speed
 * whatever the rate.
 */
package host

import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

object DeviceAudio {
  /** Installs the microphone and the player; the recorder is installed as a shadow. */
  fun install() {
    ShadowAudioRecord.setSourceProvider { record ->
      object : ShadowAudioRecord.AudioRecordSource {
        val startedNs = System.nanoTime()
        var samples = 0L

        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
          val dueNs = startedNs + (samples + size / 2) * 1_000_000_000L / record.sampleRate
          Thread.sleep(maxOf(0L, (dueNs - System.nanoTime()) / 1_000_000))
          val out = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN)
          repeat(size / 2) { out.putShort(heard(samples++, record.sampleRate)) }
          return size / 2 * 2
        }
      }
    }
    ShadowMediaPlayer.setMediaInfoProvider { source: DataSource ->
      ShadowMediaPlayer.MediaInfo(lengthMs(File(ReflectionHelpers.getField<String>(source, "dataSource"))), 0)
    }
  }

  /** Sample [n] of what the microphone hears at [rate] samples a second. */
  private fun heard(n: Long, rate: Int) = (3000 * sin(2 * PI * 440 * n / rate)).toInt().toShort()

  private fun lengthMs(file: File): Int {
    val header = file.inputStream().use { it.readNBytes(44) }
    if (header.size < 44 || String(header, 0, 4) != "RIFF") return (file.length() * 8 / 64).toInt()
    val byteRate = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(28)
    return ((file.length() - 44) * 1000 / byteRate).toInt()
  }

  @Implements(MediaRecorder::class)
  class Recorder : ShadowMediaRecorder() {
    private var startedMs = 0L

    @Implementation
    override fun start() {
      super.start()
      startedMs = System.currentTimeMillis()
    }

    @Implementation
    override fun stop() {
      super.stop()
      val rate = audioSamplingRate
      val samples = ((System.currentTimeMillis() - startedMs) * rate / 1000).toInt()
      val wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
      repeat(samples) { wav.putShort(heard(it.toLong(), rate)) }
      File(outputPath).writeBytes(wav.array())
      if (samples < 1024) throw RuntimeException("stop failed: no audio frame was recorded")
    }
  }
}
