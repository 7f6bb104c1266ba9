/*
 * Stops the file bridge's recording and resolves the promise with whatever stopRecording returns.
 */
package cn.talrilix.duplexaudio

import expo.modules.kotlin.Promise

internal class StopRecordingTask(
  private val promise: Promise,
  private val module: TalriLixDuplexAudioModule
) : Runnable {
    override fun run() {
        promise.resolve(module.fileBridge.stopRecording())
    }
}
