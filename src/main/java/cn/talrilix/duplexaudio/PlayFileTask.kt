/*
 * Starts file playback through the module's file bridge with the given range, rate and loop flag.
 * It tells the bridge whether a duplex session is active, then settles the promise.
 */
package cn.talrilix.duplexaudio

import expo.modules.kotlin.Promise

internal class PlayFileTask(
  private val module: TalriLixDuplexAudioModule,
  private val fileUri: String,
  private val startMs: Double,
  private val endMs: Double,
  private val rate: Double,
  private val loop: Boolean,
  private val promise: Promise
) : Runnable {
    override fun run() {
        runCatching {
          module.fileBridge.playFile(
            fileUri,
            startMs,
            endMs,
            rate,
            loop,
            module.duplexEngine.isSessionActive()
          )
        }
          .onSuccess {
            promise.resolve(null)
          }
          .onFailure {
            // Uses the exception's message when present, falling back to the code string.
            promise.reject("AUDIO_PLAYBACK_FAILED", it.message ?: "AUDIO_PLAYBACK_FAILED", it)
          }

    }
}
