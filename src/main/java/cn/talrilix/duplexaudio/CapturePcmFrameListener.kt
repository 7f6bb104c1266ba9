/*
 * Forwards each base64 PCM capture frame to JavaScript as an onCapturePcmFrame event under the key
 * pcmBase64.
 */
package cn.talrilix.duplexaudio

internal class CapturePcmFrameListener(
  private val module: TalriLixDuplexAudioModule
) : Function1<String, Unit> {
    override fun invoke(pcmBase64: String) {
      module.sendEvent("onCapturePcmFrame", mapOf("pcmBase64" to pcmBase64))
    }
}
