/*
 * Passes each capture diagnostic map unchanged to JavaScript as an onCaptureDiagnostic event
 * payload.
 */
package cn.talrilix.duplexaudio

internal class CaptureDiagnosticListener(
  private val module: TalriLixDuplexAudioModule
) : Function1<Map<String, Any?>, Unit> {
    override fun invoke(diagnostic: Map<String, Any?>) {
      module.sendEvent("onCaptureDiagnostic", diagnostic)
    }
}
