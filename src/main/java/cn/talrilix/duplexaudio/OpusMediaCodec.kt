/*
 * Encodes and decodes single Opus frames of 24 kHz mono 16-bit PCM through the device's
 * MediaCodec ("audio/opus"). Each codec is made on first use and kept until release; a frame goes
 * in as one input buffer and its output buffer comes back as the answer.
 */
package cn.talrilix.duplexaudio

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class OpusMediaCodec {
  private var encoder: MediaCodec? = null
  private var decoder: MediaCodec? = null
  /**
   * Presentation time of the next frame in microseconds; codecs want it to grow frame by frame.
   */
  private var presentationUs = 0L

  @Synchronized
  fun encodeFrame24k(pcm: ByteArray): ByteArray {
    val codec = encoder ?: MediaCodec.createEncoderByType(MIME).also {
      val format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1)
      format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
      it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      it.start()
      encoder = it
    }
    return process(codec, pcm)
  }

  @Synchronized
  fun decodeFrame24k(opus: ByteArray): ByteArray {
    val codec = decoder ?: MediaCodec.createDecoderByType(MIME).also {
      val format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1)
      // Android's Opus decoder needs the identification header and the pre-skip and seek
      // pre-roll, in nanoseconds, as its codec-specific data.
      format.setByteBuffer("csd-0", opusHead())
      format.setByteBuffer("csd-1", longBuffer(PRE_SKIP_SAMPLES * 1_000_000_000L / 48_000))
      format.setByteBuffer("csd-2", longBuffer(SEEK_PRE_ROLL_NS))
      it.configure(format, null, null, 0)
      it.start()
      decoder = it
    }
    return process(codec, opus)
  }

  @Synchronized
  fun release() {
    listOfNotNull(encoder, decoder).forEach { codec ->
      runCatching { codec.stop() }
      runCatching { codec.release() }
    }
    encoder = null
    decoder = null
  }

  /** Feeds [input] as one buffer and answers the first output buffer the codec gives back. */
  private fun process(codec: MediaCodec, input: ByteArray): ByteArray {
    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
    check(inIndex >= 0) { "Opus codec has no free input buffer" }
    checkNotNull(codec.getInputBuffer(inIndex)).apply { clear(); put(input) }
    codec.queueInputBuffer(inIndex, 0, input.size, presentationUs, 0)
    presentationUs += FRAME_US
    val info = MediaCodec.BufferInfo()
    repeat(MAX_OUTPUT_TRIES) {
      val outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US)
      // Format changes and empty polls are skipped until a frame comes out.
      if (outIndex >= 0) {
        val out = ByteArray(info.size)
        checkNotNull(codec.getOutputBuffer(outIndex)).apply { position(info.offset); get(out) }
        codec.releaseOutputBuffer(outIndex, false)
        return out
      }
    }
    throw IllegalStateException("Opus codec gave no output")
  }

  private fun opusHead(): ByteBuffer =
    ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).apply {
      put("OpusHead".toByteArray(Charsets.US_ASCII))
      put(1) // version
      put(1) // channels
      putShort(PRE_SKIP_SAMPLES.toShort())
      putInt(SAMPLE_RATE)
      putShort(0) // output gain
      put(0) // channel mapping family
      flip()
    }

  private fun longBuffer(value: Long): ByteBuffer =
    ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).apply { flip() }

  private companion object {
    const val MIME = MediaFormat.MIMETYPE_AUDIO_OPUS
    const val SAMPLE_RATE = 24_000
    const val BIT_RATE = 24_000
    /** One 20 ms frame. */
    const val FRAME_US = 20_000L
    const val PRE_SKIP_SAMPLES = 312
    const val SEEK_PRE_ROLL_NS = 80_000_000L
    const val TIMEOUT_US = 10_000L
    const val MAX_OUTPUT_TRIES = 50
  }
}
