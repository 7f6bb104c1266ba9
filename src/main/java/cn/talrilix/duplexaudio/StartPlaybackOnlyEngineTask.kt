/*
 * Stops all file-bridge activity, then starts the duplex engine for playback only, with true as its
 * second argument. It resolves the promise with null or rejects it.
 */
package cn.talrilix.duplexaudio

import android.content.Context
import expo.modules.kotlin.Promise

internal class StartPlaybackOnlyEngineTask(
  private val module: TalriLixDuplexAudioModule,
  private val context: Context,
  private val promise: Promise
) : Runnable {
    override fun run() {
      // This runs outside runCatching, before the start attempt, so an exception from stopAll is
      // not mapped to MIC_UNAVAILABLE.
      module.fileBridge.stopAll()
      runCatching {
        module.duplexEngine.start(context, true)
      }
        .onSuccess {
          promise.resolve(null)
        }
        .onFailure {
          promise.reject("MIC_UNAVAILABLE", "MIC_UNAVAILABLE", it)
        }

    }
}
