/*
 * Handles the microphone permission result for starting the duplex engine. A denial rejects the
 * promise with MIC_PERMISSION_DENIED; a grant queues an engine start on the control executor.
 */
package cn.talrilix.duplexaudio

import android.content.Context
import expo.modules.kotlin.Promise

internal class StartDuplexPermissionListener(
  private val promise: Promise,
  private val module: TalriLixDuplexAudioModule,
  private val context: Context
) : Function1<Boolean, Unit> {
    override fun invoke(granted: Boolean) {
      if (!granted) {
        promise.reject("MIC_PERMISSION_DENIED", "MIC_PERMISSION_DENIED", null)
        return
      }

      // The queued task owns the promise from here on.
      module.controlExecutor.execute(StartDuplexEngineTask(module, context, promise))
    }
}
