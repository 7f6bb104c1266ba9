/*
 * Runs as a Runnable, normally on a worker thread. It asks the module's file bridge to start
 * recording to outputUri and then settles the promise exactly once.
 */
package cn.talrilix.duplexaudio

import android.content.Context
import expo.modules.kotlin.Promise

internal class StartRecordingTask(
  private val module: TalriLixDuplexAudioModule,
  private val context: Context,
  private val outputUri: String,
  private val promise: Promise
) : Runnable {
    override fun run() {
        runCatching {
          module.fileBridge.startRecording(context, outputUri)
        }
          .onSuccess {
            promise.resolve(null)
          }
          .onFailure {
            // Any throwable from startRecording, whatever its cause, is reported under the single
            // code MIC_UNAVAILABLE, with the original exception kept as the cause.
            promise.reject("MIC_UNAVAILABLE", "MIC_UNAVAILABLE", it)
          }
    }
}
