/*
 * Records microphone audio to a local file and plays local audio files, optionally limited to a
 * time slice. One MediaRecorder and one MediaPlayer are held in fields guarded by lock, and
 * starting either first stops everything. Fields are swapped under the lock, and the media objects
 * are stopped and released outside it. Slice playback is enforced by a runnable on the main looper
 * that polls the position every 20 ms. onPlaybackEnded fires only when playback ends by itself or
 * at a non-looping slice end, not on an explicit stop.
 */
package cn.talrilix.duplexaudio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.io.File

import kotlin.math.max
import kotlin.math.roundToInt

import unnamed.Logger

internal class FileAudioBridge {
  /**
   * Receives the URI string that was passed to playFile.
   */
  var onPlaybackEnded: ((String) -> Unit)? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  private val lock = Any()
  private var recorder: MediaRecorder? = null
  private var recorderFile: File? = null
  private var recorderStartedMs: Long = 0L

  private var player: MediaPlayer? = null
  private var playerUri: String? = null
  private var slicePollRunnable: Runnable? = null

  /** Stops and releases the player if it is still the active one, then reports the end of playback. */
  private fun finishActivePlayback(expectedPlayer: MediaPlayer, expectedUri: String) {
    val pollToRemove: Runnable?
    synchronized(lock) {
      // A completion or poll callback from a player that has since been replaced or stopped
      // returns here without touching the current player.
      if (player !== expectedPlayer || playerUri != expectedUri) {
        return
      }
      pollToRemove = slicePollRunnable
      player = null
      playerUri = null
      slicePollRunnable = null
    }
    if (pollToRemove != null) {
      mainHandler.removeCallbacks(pollToRemove)
    }
    expectedPlayer.setOnCompletionListener(null)
    runCatching { expectedPlayer.stop() }
    runCatching { expectedPlayer.release() }
    onPlaybackEnded?.invoke(expectedUri)
  }

  /**
   * Stop and release errors are swallowed, so this can be called repeatedly or with nothing
   * active.
   */
  fun stopAll() {
    stopPlayback()
    val rec: MediaRecorder?
    synchronized(lock) {
      rec = recorder
      recorder = null
      recorderFile = null
      recorderStartedMs = 0L
    }
    if (rec != null) {
      runCatching { rec.stop() }
      runCatching { rec.release() }
    }
  }

  fun startRecording(context: Context, outputUri: String) {
    // Stops any playback and recording first, so at most one recorder or player is ever live.
    stopAll()
    val file = resolveLocalFile(outputUri)
    file.parentFile?.mkdirs()
    if (file.exists()) {
      file.delete()
    }
    val mediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          MediaRecorder(context)
        } else {
          @Suppress("DEPRECATION") MediaRecorder()
        }
    // MediaRecorder needs this order: source, then format, then encoder settings and output, then
    // prepare, then start. The settings give mono AAC at 24 kHz and 64 kbps in an MPEG-4 file.
    runCatching {
          mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
          mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
          mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
          mediaRecorder.setAudioSamplingRate(24_000)
          mediaRecorder.setAudioChannels(1)
          mediaRecorder.setAudioEncodingBitRate(64_000)
          mediaRecorder.setOutputFile(file.absolutePath)
          mediaRecorder.prepare()
          mediaRecorder.start()
        }
        .getOrElse { cause ->
          runCatching { mediaRecorder.release() }
          // The recorder is released before the failure is rethrown, and the fields stay cleared
          // from stopAll.
          throw cause
        }
    // State is published only after start succeeds, so stopRecording never sees an unstarted
    // recorder.
    synchronized(lock) {
      recorder = mediaRecorder
      recorderFile = file
      recorderStartedMs = System.currentTimeMillis()
    }
  }

  fun stopRecording(): Map<String, Any>? {
    val rec: MediaRecorder
    val file: File
    val startedMs: Long
    synchronized(lock) {
      // Returns null when no recording is active.
      rec = recorder ?: return null
      file = recorderFile ?: return null
      startedMs = recorderStartedMs
      recorder = null
      recorderFile = null
      recorderStartedMs = 0L
    }
    // Duration has an 80 ms floor, so stopping 30 ms after start reports 80.
    val durationMs = max(80L, System.currentTimeMillis() - startedMs).toInt()
    val stopped = runCatching { rec.stop() }.isSuccess
    runCatching { rec.release() }
    // A failed stop, as one right after start, leaves an invalid file, which is deleted; a missing
    // or zero-length output file yields null instead of a result map.
    if (!stopped) file.delete()
    if (!file.exists() || file.length() == 0L) {
      return null
    }
    return mapOf("uri" to Uri.fromFile(file).toString(), "durationMs" to durationMs)
  }

  /**
   * Unlike finishActivePlayback, this does not invoke onPlaybackEnded.
   */
  fun stopPlayback() {
    val mp: MediaPlayer?
    val pollRunnable: Runnable?
    synchronized(lock) {
      mp = player
      pollRunnable = slicePollRunnable
      player = null
      playerUri = null
      slicePollRunnable = null
    }
    if (pollRunnable != null) {
      mainHandler.removeCallbacks(pollRunnable)
    }
    if (mp != null) {
      mp.setOnCompletionListener(null)
      runCatching { mp.stop() }
      runCatching { mp.release() }
    }
  }

  fun playFile(
      fileUri: String,
      startMs: Double,
      endMs: Double,
      rate: Double,
      loop: Boolean,
      duplexActive: Boolean,
  ) {
    stopPlayback()
    val file = resolveLocalFile(fileUri)
    if (!file.exists()) {
      // The message is logged as an error, and nothing is played.
      Logger.error("Audio file does not exist: ${file.absolutePath}")
      return
    }
    val mp = MediaPlayer()
    runCatching {
          mp.setAudioAttributes(
              AudioAttributes.Builder()
                  .setUsage(
                      if (duplexActive) {
                        // When duplexActive is true, the voice-communication usage is used instead
                        // of media.
                        AudioAttributes.USAGE_VOICE_COMMUNICATION
                      } else {
                        AudioAttributes.USAGE_MEDIA
                      })
                  .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                  .build())
          mp.setDataSource(file.absolutePath)
          mp.prepare()
          val startIntMs = max(0, startMs.roundToInt())
          val endIntMs = endMs.roundToInt()
          // Rounding gives whole milliseconds. For example, startMs 1500.4 and endMs 3000 give a
          // slice from 1500 to 3000. An endMs of 0, or any end at or before the start, plays to
          // the end of the file.
          val sliceActive = endIntMs > startIntMs
          // Native looping also runs under a slice whose end lies past the file's end: the file
          // then wraps to 0 instead of completing, and the poll seeks back to the slice start.
          mp.isLooping = loop
          if (startIntMs > 0) {
            mp.seekTo(startIntMs)
          }
          // Speed is clamped to 0.5 to 2.0, so 3.0 plays at 2.0. A device that rejects the speed
          // keeps playing at normal rate.
          val clampedRate = rate.coerceIn(0.5, 2.0).toFloat()
          runCatching { mp.playbackParams = PlaybackParams().setSpeed(clampedRate) }
          mp.setOnCompletionListener { finishActivePlayback(it, fileUri) }
          mp.start()
          var sliceRunnable: Runnable? = null
          if (sliceActive) {
            // Polls the position to stop or loop at the end of the slice.
            val runnable =
                object : Runnable {
                  override fun run() {
                    val isActive: Boolean
                    synchronized(lock) {
                      isActive = player === mp && playerUri == fileUri
                    }
                    if (!isActive) {
                      return
                    }
                    val position = runCatching { mp.currentPosition }.getOrDefault(0)
                    // With loop on, a position more than one poll interval before the slice start
                    // also triggers a seek. For example, with a start of 1000 and a position of
                    // 970, 970 + 20 < 1000.
                    val prematureRewind = loop && (position + SEGMENT_POLL_MS) < startIntMs
                    if (position >= endIntMs || prematureRewind) {
                      if (!loop) {
                        finishActivePlayback(mp, fileUri)
                        return
                      } else {
                        runCatching {
                          mp.seekTo(startIntMs)
                          if (!mp.isPlaying) {
                            mp.start()
                          }
                        }
                      }
                    }
                    // Rescheduling stops once the player is no longer active or a non-looping
                    // slice ends.
                    mainHandler.postDelayed(this, SEGMENT_POLL_MS)
                  }
                }
            sliceRunnable = runnable
            mainHandler.postDelayed(sliceRunnable, SEGMENT_POLL_MS)
          }
          synchronized(lock) {
            player = mp
            playerUri = fileUri
            slicePollRunnable = sliceRunnable
          }
        }
        .getOrElse { cause ->
          runCatching { mp.release() }
          // The player is released before rethrowing, and no state has been published.
          throw cause
        }
  }

  companion object {
    private const val SEGMENT_POLL_MS = 20L

    private fun resolveLocalFile(uriOrPath: String): File {
      val trimmed = uriOrPath.trim()
      if (trimmed.startsWith("file://", ignoreCase = true)) {
        val path = Uri.parse(trimmed).path
        if (!path.isNullOrEmpty()) {
          return File(path)
        }
      }
      return File(trimmed)
    }
  }
}
