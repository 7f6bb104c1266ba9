/*
 * Stand-in for the device's Opus codec: it registers an "audio/opus" encoder and decoder with
 * Robolectric's MediaCodec that do the work with Concentus, a Java Opus implementation. Each input
 * buffer is one frame of 24 kHz mono 16-bit PCM, or one Opus packet.
 */
package host

import android.media.MediaFormat
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import java.nio.ByteBuffer
import org.robolectric.shadows.ShadowMediaCodec

object DeviceOpusCodec {
  private const val SAMPLE_RATE = 24_000
  /** The largest frame: 120 ms of 16-bit samples. */
  private const val MAX_PCM_BYTES = SAMPLE_RATE / 1000 * 120 * 2

  fun install() {
    val encoder = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP)
    val decoder = OpusDecoder(SAMPLE_RATE, 1)
    ShadowMediaCodec.addEncoder(
      MediaFormat.MIMETYPE_AUDIO_OPUS,
      ShadowMediaCodec.CodecConfig(MAX_PCM_BYTES, 4000) { input, output ->
        val pcm = input.bytes()
        val packet = ByteArray(4000)
        val size = encoder.encode(pcm, 0, pcm.size / 2, packet, 0, packet.size)
        output.put(packet, 0, size)
      },
    )
    ShadowMediaCodec.addDecoder(
      MediaFormat.MIMETYPE_AUDIO_OPUS,
      ShadowMediaCodec.CodecConfig(4000, MAX_PCM_BYTES) { input, output ->
        val packet = input.bytes()
        val pcm = ByteArray(MAX_PCM_BYTES)
        val samples = decoder.decode(packet, 0, packet.size, pcm, 0, MAX_PCM_BYTES / 2, false)
        output.put(pcm, 0, samples * 2)
      },
    )
  }

  private fun ByteBuffer.bytes() = ByteArray(remaining()).also { get(it) }
}
