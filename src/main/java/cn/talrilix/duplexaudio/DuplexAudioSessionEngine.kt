/*
 * Runs one voice session that plays queued 16-bit mono PCM through an AudioTrack and, unless
 * playback-only, captures the microphone through an AudioRecord, with both sides exchanged at 24
 * kHz. start sets audio focus, audio mode and speaker routing, builds the track and the record,
 * and publishes them under the lock with a new generation number. It then launches a playback
 * thread that drains the chunk queue and a capture thread that emits Base64 20 ms frames.
 * enqueuePlaybackPcm and clearPlaybackBuffer feed and reset the queue while keeping timing
 * counters, which getPlaybackCursorMs turns into milliseconds played. stop bumps the generation so
 * both threads exit, releases the devices and effects, and restores routing; start always calls
 * stop first.
 */
package cn.talrilix.duplexaudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.util.Base64
import unnamed.Logger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 单会话全双工采集 + 播放，共用平台「通话」音频链路。
 *
 * 采集使用 [MediaRecorder.AudioSource.VOICE_COMMUNICATION]，播放使用
 * [AudioAttributes.USAGE_VOICE_COMMUNICATION]，配合 [AudioManager.MODE_IN_COMMUNICATION] 启用平台 AEC。
 *
 * 回放时钟：以 [AudioTrack.getPlaybackHeadPosition] 为准，相对 [headBaseFrames] 计算已播放时长，
 * 上限为已排入的 [queuedSamples24k]。
 */
class DuplexAudioSessionEngine {
  /**
   * Guards every mutable session field below; it is shared by the calling thread, the playback and
   * capture threads, the noisy receiver and the focus listener.
   */
  private val lock = Any()

  /**
   * Application context of the current session; stop uses it to restore routing, and null means
   * there is no routing to undo.
   */
  private var boundContext: Context? = null
  private var audioTrack: AudioTrack? = null

  /**
   * Unbounded queue drained only by the playback thread; each element is one chunk already
   * normalized to 24 kHz, with the [playbackEpoch] it was queued in.
   */
  private val playbackQueue =
    LinkedBlockingQueue<Pair<Long, ByteArray>>()

  /** Bumped by each clear; a chunk from an earlier epoch is not written, or no further. */
  private var playbackEpoch = 0L

  /** 每次 start/stop 递增；旧线程发现代号不符即退出。 */
  private var sessionGeneration = 0L

  /** 与 [AudioTrack.getPlaybackHeadPosition] 同参考系的播放头基准帧。 */
  private var headBaseFrames = 0L
  /**
   * Samples enqueued since the last baseline reset; it caps the cursor, so 48000 queued samples
   * cap it at 2000 ms.
   */
  private var queuedSamples24k = 0L
  /**
   * Wall-clock start of the current playback run, used only as a fallback cursor when the head
   * reads below the baseline.
   */
  private var playbackStartedAtMs: Long? = null
  /**
   * Estimated wall-clock end of everything queued; each enqueue extends it by the chunk's
   * duration.
   */
  private var playbackEndWallMs = 0L

  private var audioRecord: AudioRecord? = null
  private var isRunning = false
  private var capturesMicrophone = false
  /**
   * Mode seen before switching to communication mode, written back and cleared by
   * restoreAudioRouting.
   */
  private var previousAudioMode: Int? = null
  private var focusRequest: AudioFocusRequest? = null

  /** 采集诊断计数，见 [captureDiagnostics]。 */
  private var tapBuffers: Long = 0
  /**
   * Incremented together with tapBuffers, once per frame passed to onCaptureFrame.
   */
  private var emittedFrames: Long = 0
  /**
   * Capture rate picked by createCaptureRecord (24000, 48000 or 16000); emitted frames are
   * resampled to 24 kHz either way.
   */
  private var inputSampleRate: Int = PLAYBACK_SAMPLE_RATE
  private var inputChannelCount: Int = 1

  private var playbackThread: Thread? = null
  private var captureThread: Thread? = null
  private var aec: AcousticEchoCanceler? = null
  private var ns: NoiseSuppressor? = null
  private var agc: AutomaticGainControl? = null

  /** 会话被来电或输出设备断开打断时回调，参数为原因。 */
  var onInterruption: ((String) -> Unit)? = null

  /**
   * Receives each 20 ms frame as Base64 of 24 kHz 16-bit little-endian mono PCM (480 samples, 960
   * bytes), on the capture thread and outside the lock.
   */
  var onCaptureFrame: ((String) -> Unit)? = null
  var onDiagnostic: ((Map<String, Any?>) -> Unit)? = null

  private var noisyReceiverRegistered = false
  /**
   * Reports a disconnected output as "route_disconnected", but only while a session runs.
   */
  private val noisyReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
        val running = synchronized(lock) { isRunning }
        // The callback runs after the lock is released, so a handler that calls stop does not run
        // inside the engine's critical section.
        if (running) onInterruption?.invoke("route_disconnected")
      }
    }

  /**
   * Transient and permanent focus loss are both reported as "phone_call"; duckable loss and focus
   * gain are ignored.
   */
  private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
    if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
      focusChange == AudioManager.AUDIOFOCUS_LOSS
    ) {
      val running = synchronized(lock) { isRunning }
      if (running) onInterruption?.invoke("phone_call")
    }
  }

  /**
   * Read under the lock so the values match one another; inputChannelCount is always 1 here.
   */
  fun captureDiagnostics(): Map<String, Any?> =
    synchronized(lock) {
      mapOf(
        "running" to isRunning,
        "capturesMicrophone" to capturesMicrophone,
        "tapBuffers" to tapBuffers,
        "emittedFrames" to emittedFrames,
        "inputSampleRate" to inputSampleRate,
        "inputChannelCount" to inputChannelCount,
      )
    }

  fun isSessionActive(): Boolean = synchronized(lock) { isRunning }

  /**
   * Queued chunks are dropped first so the playback thread cannot pick them up, and a chunk it
   * already took stops at its next write; then audio already written to the track is discarded.
   */
  fun clearPlaybackBuffer() {
    playbackQueue.clear()
    synchronized(lock) {
      playbackEpoch += 1L
      val t = audioTrack
      if (t != null && isRunning) {
        try {
          // Pausing first matters because an AudioTrack flush only discards data while the track
          // is paused or stopped.
          t.pause()
          t.flush()
          // Rebaselined after the flush so the cursor counts from zero; the mask reads the head
          // position as an unsigned 32-bit count.
          headBaseFrames = t.playbackHeadPosition.toLong() and 0xffff_ffffL
          t.play()
        } catch (_: Throwable) {
        }
      }
      // Timing is reset even with no session, so the next enqueue starts a fresh baseline.
      queuedSamples24k = 0L
      playbackStartedAtMs = null
      playbackEndWallMs = 0L
    }
  }

  /**
   * Does nothing when no session runs or the chunk holds no whole sample.
   */
  fun enqueuePlaybackPcm(pcm16Le: ByteArray, sampleRateHz: Int) {
    val inputSamples = pcm16Le.size / 2
    if (inputSamples <= 0) return
    // Rates below 8000 count as 8000, and rates within 1 Hz of 24000 are copied unchanged without
    // a trailing odd byte: 481 bytes at 24000 Hz become 240 samples.
    val normalized = if (abs(sampleRateHz.coerceAtLeast(8000) - PLAYBACK_SAMPLE_RATE) <= 1) {
      pcm16Le.copyOf(inputSamples * 2)
    } else {
      // For example, 320 samples at 16000 Hz become 480 samples at 24 kHz.
      resamplePcm16LeMono(
        pcm16Le,
        inputSamples,
        sampleRateHz.coerceAtLeast(8000),
        PLAYBACK_SAMPLE_RATE,
      )
    }
    val samples24k = normalized.size / 2
    if (samples24k <= 0) return
    synchronized(lock) {
      val t = audioTrack
      if (!isRunning || t == null) return
      val now = System.currentTimeMillis()
      // 上一段已播完（超过预计结束时间 20ms）时，以当前播放头为新基准重新计数。
      if (now > playbackEndWallMs + 20L) {
        headBaseFrames = t.playbackHeadPosition.toLong() and 0xffff_ffffL
        playbackStartedAtMs = now
        queuedSamples24k = 0L
      } else if (playbackStartedAtMs == null) {
        playbackStartedAtMs = now
      }
      // Truncated integer milliseconds: 240 samples give 10 ms, and 100 samples give 4 ms.
      val durationMs = (samples24k.toLong() * 1000L) / PLAYBACK_SAMPLE_RATE
      // Starting from the later of now and the previous end lets back-to-back chunks accumulate,
      // while a gap restarts the estimate at now.
      playbackEndWallMs = maxOf(now, playbackEndWallMs) + durationMs
      queuedSamples24k += samples24k.toLong()
      playbackQueue.offer(playbackEpoch to normalized)
    }
  }

  /**
   * Milliseconds of the current run played so far, derived from the head position minus
   * headBaseFrames and capped by the queued duration; returns 0 when idle or when nothing is
   * queued.
   */
  fun getPlaybackCursorMs(): Int {
    synchronized(lock) {
      val t = audioTrack
      if (!isRunning || t == null || queuedSamples24k <= 0L) return 0
      val maxMs = ((queuedSamples24k * 1000L) / PLAYBACK_SAMPLE_RATE).toInt()
      val head = t.playbackHeadPosition.toLong() and 0xffff_ffffL
      val playedInStream = head - headBaseFrames
      // A head reading below the baseline falls back to wall-clock time since playbackStartedAtMs,
      // still capped by maxMs.
      if (playedInStream < 0L) {
        val startMs = playbackStartedAtMs ?: return 0
        return minOf(maxMs, maxOf(0L, System.currentTimeMillis() - startMs).toInt())
      }
      // For example, a head 12000 frames past the base gives 500 ms, which is returned unless the
      // queued total is smaller.
      val playedMs = ((playedInStream * 1000L) / PLAYBACK_SAMPLE_RATE).toInt()
      return minOf(maxMs, maxOf(0, playedMs))
    }
  }

  /**
   * Media volume as a 0–1 ratio plus external-output presence; without an AudioManager it returns
   * 0.5 and false.
   */
  fun outputEnvironment(context: Context): Map<String, Any?> {
    val am = context.applicationContext.getSystemService(AudioManager::class.java)
        ?: return mapOf(
          "outputVolume" to 0.5,
          "hasExternalHeadset" to false,
        )
    return mapOf(
      "outputVolume" to readStreamRatio(am, AudioManager.STREAM_MUSIC).toDouble(),
      "hasExternalHeadset" to hasExternalOutputDevice(am),
    )
  }

  /**
   * [playbackOnly]：`false` = 全双工（AudioRecord 采集 + AudioTrack 播放）；`true` =
   * 仅用 [AudioTrack] 播放、不启采集。
   */
  fun start(context: Context, playbackOnly: Boolean) {
    // Tears down any earlier session so that only one owns the devices and the old threads see a
    // changed generation.
    stop()
    val appCtx = context.applicationContext
    val am = appCtx.getSystemService(AudioManager::class.java)
        ?: run {
          Logger.error("AudioManager unavailable")
          return
        }
    val outputRatio = readStreamRatio(am, AudioManager.STREAM_MUSIC)
    val hasExternalOutput = hasExternalOutputDevice(am)
    // Focus and routing are set before the track is built, and the track uses the same usage.
    configureAudioRouting(appCtx, am, playbackOnly)
    val track = createPlaybackTrack(playbackOnly)
    if (!playbackOnly) {
      val voiceCallRatio = readStreamRatio(am, AudioManager.STREAM_VOICE_CALL)
      // 通话音量明显高于目标播放音量时按比例衰减播放音量，增益下限 0.25。
      val targetCallPlayback =
        if (hasExternalOutput) {
          max(0.30f, outputRatio)
        } else {
          min(0.55f, max(0.28f, outputRatio))
        }
      // The 0.01 floor also keeps the division below away from zero.
      val shouldReduceCallPlayback = voiceCallRatio > targetCallPlayback + 0.08f && voiceCallRatio > 0.01f
      if (shouldReduceCallPlayback) {
        runCatching {
          // With no external output and a media volume of 0.4, the target is 0.4; a call volume of
          // 0.8 exceeds 0.48, so the gain is 0.4 / 0.8 = 0.5.
          val gain = (targetCallPlayback / voiceCallRatio).coerceAtLeast(0.25f)
          track.setVolume(gain)
        }
      }
    }
    // Playback starts before capture is set up; each failure path below stops and releases this
    // track and undoes routing.
    track.play()

    val record: AudioRecord?
    var inputSampleRateHz = PLAYBACK_SAMPLE_RATE
    if (playbackOnly) {
      record = null
    } else {
      val recordPair = createCaptureRecord()
      if (recordPair == null) {
        runCatching { track.stop() }
        runCatching { track.release() }
        restoreAudioRouting(appCtx, am)
        Logger.error("AudioRecord initialization failed")
        return
      }
      record = recordPair.first
      inputSampleRateHz = recordPair.second
      // Effects attach to the record's session before recording begins.
      attachVoiceEffects(record.audioSessionId)
      record.startRecording()
      if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
        releaseVoiceEffects()
        runCatching { record.release() }
        runCatching { track.stop() }
        runCatching { track.release() }
        restoreAudioRouting(appCtx, am)
        Logger.error("AudioRecord failed to enter recording state")
        return
      }
    }

    // Emptied before the session is published, so the new playback thread starts with no chunks.
    playbackQueue.clear()
    val gen =
      synchronized(lock) {
        // The new generation makes any thread left from an earlier session fail its check and
        // exit.
        sessionGeneration += 1L
        val g = sessionGeneration
        boundContext = appCtx
        audioTrack = track
        audioRecord = record
        isRunning = true
        capturesMicrophone = !playbackOnly
        queuedSamples24k = 0L
        // The baseline is taken after play(), so this session's cursor starts at zero.
        headBaseFrames = track.playbackHeadPosition.toLong() and 0xffff_ffffL
        playbackStartedAtMs = null
        playbackEndWallMs = 0L
        tapBuffers = 0L
        emittedFrames = 0L
        inputSampleRate = inputSampleRateHz
        inputChannelCount = 1
        g
      }

    // Threads start only after the state is published, because each loop exits as soon as it sees
    // isRunning false or another generation.
    val pt = Thread({ runPlaybackLoop(track, gen) }, "mv-duplex-play")
    pt.isDaemon = true
    pt.priority = Thread.MAX_PRIORITY - 1
    pt.start()
    
    var ct: Thread? = null
    if (record != null) {
      ct = Thread({ runCaptureLoop(record, inputSampleRateHz, gen) }, "mv-duplex-cap")
      ct.isDaemon = true
      ct.priority = Thread.MAX_PRIORITY - 1
      ct.start()
    }
    
    // Stored so stop can interrupt them; the loops also exit by themselves once the generation
    // changes.
    synchronized(lock) {
      playbackThread = pt
      captureThread = ct
    }
  }

  /**
   * Works with no session running: the snapshots are then null and only the generation changes.
   */
  fun stop() {
    var t: AudioTrack?
    var r: AudioRecord?
    var pt: Thread?
    var ct: Thread?
    var ctx: Context?
    synchronized(lock) {
      // State is snapshotted and cleared under the lock, and the devices are released after
      // leaving it.
      sessionGeneration += 1L
      isRunning = false
      capturesMicrophone = false
      t = audioTrack
      r = audioRecord
      pt = playbackThread
      ct = captureThread
      ctx = boundContext
      audioTrack = null
      audioRecord = null
      playbackThread = null
      captureThread = null
      boundContext = null
      queuedSamples24k = 0L
      headBaseFrames = 0L
      playbackStartedAtMs = null
      playbackEndWallMs = 0L
    }
    playbackQueue.clear()
    // Interrupting wakes the playback thread from its poll; both loops then exit on the generation
    // check.
    pt?.interrupt()
    ct?.interrupt()
    if (r != null) {
      // The record is stopped before its effects are released, and the record itself is released
      // after them.
      runCatching { r?.stop() }
    }
    releaseVoiceEffects()
    if (r != null) {
      runCatching { r?.release() }
    }
    if (t != null) {
      // Pause and flush discard unplayed audio before the track is stopped and released.
      runCatching { t?.pause() }
      runCatching { t?.flush() }
      runCatching { t?.stop() }
      runCatching { t?.release() }
    }
    // Routing is restored only if a session bound a context; start's failure paths call
    // restoreAudioRouting directly because nothing is bound yet.
    ctx?.let { c -> c.getSystemService(AudioManager::class.java)?.let { restoreAudioRouting(c, it) } }
  }

  /**
   * Tries 24000, 48000 and 16000 Hz in order and returns the first initialized record with its
   * rate, or null if every rate fails.
   */
  private fun createCaptureRecord(): Pair<AudioRecord, Int>? {
    val sampleRates = intArrayOf(24000, 48000, 16000)
    for (rate in sampleRates) {
      val minBuffer =
        AudioRecord.getMinBufferSize(
          rate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
        )
      if (minBuffer <= 0) continue
      // The buffer is the larger of twice the minimum and (rate / 50) * 16 bytes, which is 160 ms
      // of 16-bit mono: 7680 bytes at 24000 Hz.
      val targetBytes = max(minBuffer * 2, (rate / 50) * 16)

      val record =
        runCatching {
          AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            targetBytes,
          )
        }.getOrNull()
      if (record != null && record.state == AudioRecord.STATE_INITIALIZED) return record to rate
      // A record that was built but is uninitialized is released before the next rate is tried.
      runCatching { record?.release() }
    }
    return null
  }

  private fun createPlaybackTrack(playbackOnly: Boolean): AudioTrack {
    val usage =
      if (playbackOnly) AudioAttributes.USAGE_MEDIA
      else AudioAttributes.USAGE_VOICE_COMMUNICATION
    val attributes =
      AudioAttributes.Builder()
        .setUsage(usage)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
    val format =
      AudioFormat.Builder()
        .setSampleRate(PLAYBACK_SAMPLE_RATE)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
        .build()
    val minBufferBytes =
      AudioTrack.getMinBufferSize(
        PLAYBACK_SAMPLE_RATE,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      ).coerceAtLeast(4800)
    // At least 48000 bytes, one second of 24 kHz 16-bit mono, or twice the minimum (itself at
    // least 4800 bytes) if that is larger.
    return AudioTrack.Builder()
      .setAudioAttributes(attributes)
      .setAudioFormat(format)
      .setBufferSizeInBytes(max(minBufferBytes * 2, PLAYBACK_SAMPLE_RATE * 2))
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
  }

  /**
   * 通话路由策略：
   * - 全双工：audioMode=IN_COMMUNICATION，无外接输出设备时切到扬声器外放。
   * - playbackOnly：以 USAGE_MEDIA 申请焦点，不改通话模式。
   * 两种情况都注册 [AudioManager.ACTION_AUDIO_BECOMING_NOISY] / [AudioManager.OnAudioFocusChangeListener]，
   * 来电/拔线时通过 [onInterruption] 回调。
   */
  private fun configureAudioRouting(
    context: Context, audioManager: AudioManager, playbackOnly: Boolean,
  ) {
    // Saved even in playback-only mode, so restore writes back the mode seen at start.
    previousAudioMode = audioManager.mode

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val usage = if (playbackOnly) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION
      val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(usage)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        .setOnAudioFocusChangeListener(focusListener)
        .build()
      audioManager.requestAudioFocus(req)
      focusRequest = req
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(
        focusListener,
        if (playbackOnly) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
      )
    }

    if (!playbackOnly) {
      audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
      enableSpeakerIfNoHeadset(audioManager)
    }

    runCatching {
      context.registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
      // The flag is set only if registration did not throw, so restore unregisters only a
      // registered receiver.
      noisyReceiverRegistered = true
    }
  }

  /**
   * 无外部输出设备时把通话音频送到扬声器；已有外部输出（有线/蓝牙/USB）时跳过。
   */
  private fun enableSpeakerIfNoHeadset(audioManager: AudioManager) {
    if (hasExternalOutputDevice(audioManager)) return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // On Android 12 and later the built-in speaker is picked from the communication devices; if
      // none is listed, nothing changes.
      audioManager.availableCommunicationDevices
        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        ?.let { runCatching { audioManager.setCommunicationDevice(it) } }
      return
    }
    @Suppress("DEPRECATION")
    audioManager.isSpeakerphoneOn = true
  }

  /** 有线、USB 耳机及蓝牙（SCO/A2DP/BLE）输出视为外接设备。 */
  private fun hasExternalOutputDevice(audioManager: AudioManager): Boolean =
    audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { d ->
      d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        d.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
          d.type == AudioDeviceInfo.TYPE_BLE_HEADSET)
    }

  /**
   * A volume index as a fraction of the stream maximum, with a maximum of 0 treated as 1: index 9
   * of 15 gives 0.6.
   */
  private fun readStreamRatio(audioManager: AudioManager, stream: Int): Float {
    val max = audioManager.getStreamMaxVolume(stream).coerceAtLeast(1)
    val current = audioManager.getStreamVolume(stream).coerceIn(0, max)
    return current.toFloat() / max.toFloat()
  }

  /**
   * Undoes configureAudioRouting step by step: receiver, speaker or communication device, audio
   * mode, then focus.
   */
  private fun restoreAudioRouting(context: Context, audioManager: AudioManager) {
    if (noisyReceiverRegistered) {
      runCatching { context.unregisterReceiver(noisyReceiver) }
      noisyReceiverRegistered = false
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      runCatching { audioManager.clearCommunicationDevice() }
    } else {
      @Suppress("DEPRECATION")
      audioManager.isSpeakerphoneOn = false
    }
    // A null saved mode means routing was never configured here or was already restored, so the
    // mode is left alone.
    previousAudioMode?.let { mode -> runCatching { audioManager.mode = mode } }
    previousAudioMode = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { req ->
        runCatching { audioManager.abandonAudioFocusRequest(req) }
      }
      focusRequest = null
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(focusListener)
    }
  }

  /**
   * Each effect is created only if the platform reports it available; a failed or null creation
   * leaves its field null.
   */
  private fun attachVoiceEffects(audioSessionId: Int) {
    if (AcousticEchoCanceler.isAvailable()) {
      aec =
        runCatching {
          AcousticEchoCanceler.create(audioSessionId)?.apply { setEnabled(true) }
        }
          .getOrNull()
    }
    if (NoiseSuppressor.isAvailable()) {
      ns = runCatching { NoiseSuppressor.create(audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
    }
    if (AutomaticGainControl.isAvailable()) {
      agc =
        runCatching {
          AutomaticGainControl.create(audioSessionId)?.apply { setEnabled(true) }
        }
          .getOrNull()
    }
  }

  /**
   * Nulling the fields makes a repeated call, as from start's failure path followed by stop, do
   * nothing.
   */
  private fun releaseVoiceEffects() {
    runCatching { aec?.release() }
    runCatching { ns?.release() }
    runCatching { agc?.release() }
    aec = null
    ns = null
    agc = null
  }

  private fun runPlaybackLoop(track: AudioTrack, gen: Long) {
    while (true) {
      val running = synchronized(lock) { isRunning && sessionGeneration == gen }
      if (!running) return
      // The 60 ms timeout lets the loop recheck the generation while the queue is empty; an
      // interrupt becomes null here and leads back to the check.
      val (epoch, samples) = runCatching { playbackQueue.poll(60, TimeUnit.MILLISECONDS) }.getOrNull() ?: continue
      // Checked again after the wait so a chunk taken after stop or a new start is never written
      // to this track.
      val stillRunning = synchronized(lock) { isRunning && sessionGeneration == gen }
      if (!stillRunning) return
      var offset = 0
      // A clear since the chunk was queued drops it, or the rest of it once the write that the
      // clear's pause cut short returns.
      while (offset < samples.size && synchronized(lock) { playbackEpoch == epoch }) {
        val written =
          runCatching { track.write(samples, offset, samples.size - offset) }
            .getOrDefault(-1)
        // A zero or error result ends this chunk; its remaining bytes are dropped and the next
        // chunk is polled.
        if (written <= 0) break
        offset += written
      }
    }
  }

  /**
   * Reads fixed 20 ms frames; at 48000 Hz a frame is 960 samples (1920 bytes), resampled to 480
   * samples.
   */
  private fun runCaptureLoop(record: AudioRecord, inputSampleRate: Int, gen: Long) {
    val frameSamples = inputSampleRate / 50
    val inputBytesPerFrame = frameSamples * 2
    val frame = ByteArray(inputBytesPerFrame)
    while (synchronized(lock) { isRunning && capturesMicrophone && sessionGeneration == gen }) {
      var offset = 0
      while (offset < inputBytesPerFrame) {
        val read =
          runCatching {
            record.read(frame, offset, inputBytesPerFrame - offset)
          }.getOrDefault(-1)
        if (read <= 0) break
        offset += read
      }
      // A short or failed read drops the partial frame, and the running check runs again before
      // the next one.
      if (offset != inputBytesPerFrame) continue
      val pcm24k =
        if (inputSampleRate == PLAYBACK_SAMPLE_RATE) frame.clone()
        else
          resamplePcm16LeMono(
            frame,
            frameSamples,
            inputSampleRate,
            PLAYBACK_SAMPLE_RATE,
          )
      // Counters change and the frame is emitted only if this thread's session is still current.
      val shouldEmit =
        synchronized(lock) {
          if (!isRunning || !capturesMicrophone || sessionGeneration != gen) return@synchronized false
          tapBuffers += 1L
          emittedFrames += 1L
          true
        }
      if (shouldEmit) {
        onCaptureFrame?.invoke(Base64.encodeToString(pcm24k, Base64.NO_WRAP))
      }
    }
  }

  companion object {
    /**
     * Rate of the playback track and of every frame passed to onCaptureFrame.
     */
    const val PLAYBACK_SAMPLE_RATE = 24000

    /** 16 位小端单声道 PCM 线性插值重采样。 */
    private fun resamplePcm16LeMono(
      srcBytes: ByteArray,
      srcSamples: Int,
      srcRate: Int,
      dstRate: Int,
    ): ByteArray {
      // The output length is the input length scaled by the rate ratio and rounded, at least 1;
      // the last input sample is repeated at the end.
      val dstSamples = max(1, (srcSamples.toDouble() * dstRate / srcRate).roundToInt())
      val src =
        ByteBuffer.wrap(srcBytes, 0, srcSamples * 2)
          .order(ByteOrder.LITTLE_ENDIAN)
      val out = ByteArray(dstSamples * 2)
      val dst = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
      val step = srcSamples.toDouble() / dstSamples.toDouble()
      for (i in 0 until dstSamples) {
        // For 320 samples from 16000 to 24000 Hz, the step is 0.667; output 2 sits at 1.333,
        // blending samples 1 and 2 with a fraction of 0.333.
        val pos = i * step
        val i0 = min(srcSamples - 1, pos.toInt())
        val i1 = min(srcSamples - 1, i0 + 1)
        val frac = pos - i0
        val s0 = src.getShort(i0 * 2).toDouble()
        val s1 = src.getShort(i1 * 2).toDouble()
        val v = (s0 + (s1 - s0) * frac).roundToInt()
        // Rounded values are clamped to the 16-bit range before being stored.
        dst.putShort(v.coerceIn(-32768, 32767).toShort())
      }
      return out
    }
  }
}
