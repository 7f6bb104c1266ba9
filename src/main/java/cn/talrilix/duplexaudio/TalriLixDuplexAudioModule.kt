/*
 * Exposes a native duplex audio module to JavaScript. Engine and file-bridge callbacks become
 * events, and the exported functions drive the session engine, the Opus codec, file recording and
 * playback, and key storage. Start and stop work runs on one single-thread executor. Microphone
 * permission is checked first and, if it is missing, requested on the main thread through a
 * launcher registered with the activity contracts. OnDestroy stops the engine and bridge, releases
 * the codec and shuts the executor down.
 */
package cn.talrilix.duplexaudio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

class TalriLixDuplexAudioModule : Module() {
  internal val duplexEngine = DuplexAudioSessionEngine()
  private val opusCodec = OpusMediaCodec()
  internal val fileBridge = FileAudioBridge()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Because it has a single thread, start, stop and playback tasks never overlap and run in
   * submission order. After OnDestroy calls shutdownNow it accepts no more tasks.
   */
  internal val controlExecutor = Executors.newSingleThreadExecutor()
  /**
   * Stays null until RegisterActivityContracts runs, and launchRecordAudioPermission reports
   * denial while it is null.
   */
  private var permissionLauncher: AppContextActivityResultLauncher<String, Boolean>? = null

  override fun definition() = ModuleDefinition {
    Name("TalriLixDuplexAudio")

    // Each event name sent from the callbacks set in OnCreate must appear in this list.
    Events("onCapturePcmFrame", "onCaptureDiagnostic", "onAudioInterruption", "onFilePlaybackEnded")

    RegisterActivityContracts {
      permissionLauncher = registerForActivityResult(AudioPermissionContract())
    }

    OnCreate {
      duplexEngine.onCaptureFrame = CapturePcmFrameListener(this@TalriLixDuplexAudioModule)
      duplexEngine.onDiagnostic = CaptureDiagnosticListener(this@TalriLixDuplexAudioModule)
      duplexEngine.onInterruption = AudioInterruptionListener(this@TalriLixDuplexAudioModule)
      fileBridge.onPlaybackEnded = FilePlaybackEndedListener(this@TalriLixDuplexAudioModule)
    }

    // The engine and file bridge stop before the codec is released. shutdownNow also drops queued
    // tasks that have not started.
    OnDestroy {
      duplexEngine.stop()
      fileBridge.stopAll()
      opusCodec.release()
      controlExecutor.shutdownNow()
    }

    AsyncFunction("startDuplexSession") { playbackOnly: Boolean?, promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.reject("MIC_UNAVAILABLE", "MIC_UNAVAILABLE", null)
        return@AsyncFunction
      }

      // Only a true playbackOnly sends the start straight to the control executor without
      // ensureRecordAudioPermission. A false or null value waits for the permission result first.
      if (playbackOnly == true) {
        controlExecutor.execute { startPlaybackOnlySessionTask(context, promise) }
        return@AsyncFunction
      }

      ensureRecordAudioPermission(context) { granted ->
        startDuplexSessionAfterPermission(granted, promise, context)
      }
    }

    AsyncFunction("stopDuplexSession") { promise: Promise ->
      controlExecutor.execute { stopDuplexSessionTask(promise) }
    }

    Function("enqueuePlaybackPcm") { pcm: ByteArray, sampleRateHz: Int ->
      duplexEngine.enqueuePlaybackPcm(pcm, sampleRateHz)
    }

    Function("clearPlaybackBuffer") {
      duplexEngine.clearPlaybackBuffer()
    }

    Function("getPlaybackCursorMs") {
      duplexEngine.getPlaybackCursorMs()
    }

    Function("getCaptureDiagnostics") {
      duplexEngine.captureDiagnostics()
    }

    Function("getAudioOutputEnvironment") {
      // Without a React context the fallback reports half volume and no external headset instead
      // of querying the engine.
      val context = appContext.reactContext ?: return@Function mapOf(
        "outputVolume" to 0.5,
        "hasExternalHeadset" to false
      )
      duplexEngine.outputEnvironment(context)
    }

    Function("encodeOpus24k") { pcm: ByteArray ->
      opusCodec.encodeFrame24k(pcm)
    }

    Function("decodeOpus24k") { opus: ByteArray ->
      opusCodec.decodeFrame24k(opus)
    }

    AsyncFunction("startFileRecording") { absoluteM4aPath: String, promise: Promise ->
      val context = appContext.reactContext ?: run {
        promise.reject("MIC_UNAVAILABLE", "MIC_UNAVAILABLE", null)
        return@AsyncFunction
      }
      ensureRecordAudioPermission(context) { granted ->
        startFileRecordingAfterPermission(granted, promise, context, absoluteM4aPath)
      }
    }

    AsyncFunction("stopFileRecording") { promise: Promise ->
      controlExecutor.execute { stopFileRecordingTask(promise) }
    }

    AsyncFunction("playAudioFile") { absoluteFilePath: String, startMs: Double, endMs: Double, rate: Double, loop: Boolean, promise: Promise ->
      controlExecutor.execute {
        playAudioFileTask(absoluteFilePath, startMs, endMs, rate, loop, promise)
      }
    }

    Function("stopAudioFile") {
      fileBridge.stopPlayback()
    }

    Function("keychainGet") { key: String ->
      keychainGet(key)
    }

    Function("keychainSet") { key: String, value: String ->
      keychainSet(key, value)
    }

    Function("keychainDelete") { key: String ->
      keychainDelete(key)
    }
  }

  /**
   * When RECORD_AUDIO is already granted, onResult runs synchronously on the caller's thread.
   * Otherwise the request is posted to the main looper, so the callback arrives later.
   */
  private fun ensureRecordAudioPermission(context: Context, onResult: (Boolean) -> Unit) {
    if (
      context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      onResult(true)
      return
    }
    mainHandler.post { launchRecordAudioPermission(onResult) }
  }

  private fun launchRecordAudioPermission(onResult: (Boolean) -> Unit) {
    val launcher = permissionLauncher
    // A missing launcher or no current activity counts as denial, so onResult is still called on
    // this path.
    if (launcher == null || appContext.currentActivity == null) {
      onResult(false)
      return
    }
    // Runs the request as a coroutine on the main queue, using the launcher captured above.
    appContext.mainQueue.launch {
      requestRecordAudioPermission(onResult, launcher)
    }
  }

  /** Asks for RECORD_AUDIO through [launcher]; a failed request counts as denied. */
  private suspend fun requestRecordAudioPermission(
    onResult: (Boolean) -> Unit,
    launcher: AppContextActivityResultLauncher<String, Boolean>,
  ) {
    onResult(runCatching { launcher.launch(Manifest.permission.RECORD_AUDIO) }.getOrDefault(false))
  }

  // The exported functions' work, done by the task and listener classes of this package.
  private fun startPlaybackOnlySessionTask(context: Context, promise: Promise) =
    StartPlaybackOnlyEngineTask(this, context, promise).run()

  private fun startDuplexSessionAfterPermission(
    granted: Boolean,
    promise: Promise,
    context: Context,
  ) = StartDuplexPermissionListener(promise, this, context)(granted)

  private fun stopDuplexSessionTask(promise: Promise) = StopDuplexEngineTask(this, promise).run()

  private fun startFileRecordingAfterPermission(
    granted: Boolean,
    promise: Promise,
    context: Context,
    path: String,
  ) = StartRecordingPermissionListener(promise, this, context, path)(granted)

  private fun stopFileRecordingTask(promise: Promise) = StopRecordingTask(promise, this).run()

  private fun playAudioFileTask(
    path: String,
    startMs: Double,
    endMs: Double,
    rate: Double,
    loop: Boolean,
    promise: Promise,
  ) = PlayFileTask(this, path, startMs, endMs, rate, loop, promise).run()

  /** The module's key storage: private to the app on this device, and kept across its restarts. */
  private fun keychain() =
    appContext.reactContext!!.getSharedPreferences(KEYCHAIN_NAME, Context.MODE_PRIVATE)

  private fun keychainGet(key: String): String? = keychain().getString(key, null)

  private fun keychainSet(key: String, value: String) {
    keychain().edit().putString(key, value).commit()
  }

  private fun keychainDelete(key: String) {
    keychain().edit().remove(key).commit()
  }

  private companion object {
    const val KEYCHAIN_NAME = "TalriLixDuplexAudio.keychain"
  }
}
