/*
 * Receives the result of a microphone permission request. A denial rejects the promise at once; a
 * grant hands the recording start to the module's control executor.
 */
package cn.talrilix.duplexaudio

import android.content.Context
import expo.modules.kotlin.Promise

internal class StartRecordingPermissionListener(
  private val promise: Promise,
  private val module: TalriLixDuplexAudioModule,
  private val context: Context,
  private val outputUri: String
) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
      if (!granted) {
        promise.reject("MIC_PERMISSION_DENIED", "MIC_PERMISSION_DENIED", null)
        return
      }

      // Recording starts off the calling thread. The queued task resolves or rejects this same
      // promise, so this listener never settles it after a grant.
      module.controlExecutor.execute(StartRecordingTask(module, context, outputUri, promise))
    }
}
