/*
 * Stops all file-bridge activity, then starts the duplex engine and settles the promise. It
 * differs from the playback-only task only in passing false as start's second argument.
 */
package cn.talrilix.duplexaudio

import android.content.Context
import expo.modules.kotlin.Promise

internal class StartDuplexEngineTask(
  private val module: TalriLixDuplexAudioModule,
  private val context: Context,
  private val promise: Promise
) : Runnable {
    override fun run() {
      module.fileBridge.stopAll()
      runCatching {
        module.duplexEngine.start(context, false)
      }
        .onSuccess {
          promise.resolve(null)
        }
        .onFailure {
          // Every start failure, whatever the throwable, is reported under the single code
          // MIC_UNAVAILABLE.
          promise.reject("MIC_UNAVAILABLE", "MIC_UNAVAILABLE", it)
        }

    }
}
