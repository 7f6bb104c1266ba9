/*
 * Relays each audio interruption reason to JavaScript as an onAudioInterruption event under the
 * key reason.
 */
package cn.talrilix.duplexaudio

internal class AudioInterruptionListener(
  private val module: TalriLixDuplexAudioModule
) : Function1<String, Unit> {
    override fun invoke(reason: String) {
      module.sendEvent("onAudioInterruption", mapOf("reason" to reason))
    }
}
