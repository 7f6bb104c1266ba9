/*
 * Stops the duplex engine and resolves the promise with null once stop returns.
 */
package cn.talrilix.duplexaudio

import expo.modules.kotlin.Promise

internal class StopDuplexEngineTask(
  private val module: TalriLixDuplexAudioModule,
  private val promise: Promise
) : Runnable {
    override fun run() {
      module.duplexEngine.stop()
      promise.resolve(null)
    }
}
