/*
 * Emits onFilePlaybackEnded to JavaScript with the finished file's uri under the key uri.
 */
package cn.talrilix.duplexaudio

internal class FilePlaybackEndedListener(
  private val module: TalriLixDuplexAudioModule
) : Function1<String, Unit> {
    override fun invoke(uri: String) {
      module.sendEvent("onFilePlaybackEnded", mapOf("uri" to uri))
    }
}
