/*
 * Runs the assistant's voice audio in two directions. Capture reads mono 16-bit PCM from
 * AudioRecord with the platform echo canceller, noise suppressor and gain control, passes each 100
 * ms frame to a WebRTCAudioProcessor, and delivers the processed bytes to the delegate as Base64.
 * Playback queues decoded Base64 chunks from addAudioChunk and writes them to a streaming
 * AudioTrack under transient audio focus, returning each written chunk to the processor as a
 * reference signal. A WebRTC factory, audio source and unconnected peer connection are built once
 * at construction and reused across recordings. Recording, playback and shutdown share the audio
 * mode and speakerphone route, which returns to normal only when neither is active and no route
 * hold is set.
 */
package com.example.dymestyandroid.ai

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.util.Base64
import com.example.dymestyandroid.audio.BluetoothAudioOutputMonitor
import com.example.dymestyandroid.audio.BluetoothScoController
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.Queue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.webrtc.AudioSource
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import timber.log.Timber

/**
 * AI 助手音频引擎
 *
 * - 录音：VOICE_COMMUNICATION 采集 + 系统 AEC/NS/AGC
 * - 播报：AudioTrack（小米系设备附加 LoudnessEnhancer）
 * - 播报音频焦点管理与 Duck
 */
@SuppressLint("MissingPermission")
class AudioManager(private val context: Context) {

    /**
     * Runs on the main dispatcher, so delegate callbacks launched here reach the delegate on the
     * main thread. The capture loop and the playback loop switch to IO explicitly. SupervisorJob
     * keeps one failed child, such as the playback loop or a focus-release timer, from cancelling
     * the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // WebRTC 组件
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var eglBase: EglBase? = null
    /**
     * Created once in initializeWebRTC and passed to every recording's track and processor.
     * startRecording rebuilds all WebRTC objects when this, the factory or the peer connection is
     * null.
     */
    private var audioSource: AudioSource? = null
    /**
     * Per-recording local track with id "audio0". stopRecording disables and disposes it, and the
     * next recording creates a new one from the same audioSource.
     */
    private var webrtcAudioTrack: org.webrtc.AudioTrack? = null
    /**
     * Sender returned by addTrack. stopRecording needs it to remove the track from the peer
     * connection before the next recording adds a fresh one.
     */
    private var audioRtpSender: RtpSender? = null

    /**
     * Platform track that actually plays the assistant audio. stopPlaying keeps it. It is released
     * only when ensurePlaybackAudioTrack recreates it, when the play-failure recovery in
     * startPlaybackLoop runs, or in shutdown.
     */
    private var androidAudioTrack: android.media.AudioTrack? = null

    /**
     * Enabled when created. stopPlaying and handleInterruption disable it, and shutdown drops it.
     */
    private var webrtcPlaybackTrack: org.webrtc.AudioTrack? = null
    /**
     * Built with an empty ICE server list and no offer or answer. It never connects and only holds
     * the local and playback tracks.
     */
    private var virtualPeerConnection: PeerConnection? = null

    // 小米系设备播放轨上挂载的 LoudnessEnhancer
    private var playbackLoudnessEnhancer: LoudnessEnhancer? = null

    // 录制相关
    private var audioRecord: AudioRecord? = null
    /**
     * Built per recording and set to null by stopRecording. While it is null, captured frames and
     * playback references go nowhere.
     */
    private var audioProcessor: WebRTCAudioProcessor? = null
    /**
     * Set to true only after AudioRecord.startRecording has returned. The capture loop exits once
     * it is false, and stopRecording is a no-op while it is false.
     */
    private var isRecording = false
    /**
     * Capture rate used for the AudioRecord, the frame size and the processor. Playback uses
     * playbackSampleRate instead.
     */
    private var sampleRate = 16000.0

    // 采集协程引用，停止录音时取消
    private var captureJob: Job? = null

    // 录音与播放共享的 audioSessionId 及系统音效
    private var sharedAudioSessionId: Int = 0
    /**
     * These effects, together with sharedAudioSessionId above, are bound to the current
     * AudioRecord's session. They are created per recording and released in stopRecording and
     * again in shutdown; a session id of 0 means no recording session exists.
     */
    private var agc: AutomaticGainControl? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null

    // Duck 时的播报音量
    private val duckVolume = 0.5f

    // 开始录音前的 audio mode
    private var previousAudioMode: Int = android.media.AudioManager.MODE_NORMAL
    // 开始录音前是否打开扬声器
    private var previousSpeakerphoneOn: Boolean = false

    // ===== 播报音频焦点 =====
    @Volatile private var hasPlaybackAudioFocus: Boolean = false
    /**
     * The same request object must be passed to abandonAudioFocusRequest, so it is kept here. It
     * is set to null only after the focus is abandoned.
     */
    private var playbackAudioFocusRequest: AudioFocusRequest? = null

    /**
     * Updated even when no track exists, so startPlaybackLoop can apply the duck volume to a track
     * that is started later.
     */
    private var isDucking = false
    /**
     * Any new focus request cancels this job. A chunk that arrives during the release delay
     * therefore keeps the focus that is already held instead of losing it and asking again.
     */
    private var pendingPlaybackFocusReleaseJob: Job? = null
    /**
     * Delayed route restore started by shutdown. clearRouteHoldForNewSession cancels it.
     */
    private var pendingRouteRestoreJob: Job? = null
    /**
     * While true, stopRecording, stopPlaying and the end of the playback loop skip
     * deactivateAudioSession. shutdown reads and clears it and delays the restore by 1000 ms
     * instead. It is volatile because the IO playback loop reads it.
     */
    @Volatile private var holdRouteUntilShutdown: Boolean = false

    /**
     * The focus request sets setWillPauseWhenDucked(true), so the system does not duck this stream
     * itself and the can-duck loss arrives here. Permanent and transient loss both stop playback
     * completely, and a regained focus only removes the duck.
     */
    private val playbackFocusChangeListener = android.media.AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                Timber.tag("AudioManager").d("\ud83d\udd09 \u64ad\u62a5\u97f3\u9891\u7126\u70b9\u8981\u6c42 Duck\uff0c\u964d\u4f4e\u52a9\u624b\u64ad\u62a5\u97f3\u91cf")
                setDucking(true)
            }
            android.media.AudioManager.AUDIOFOCUS_LOSS,
            android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                Timber.tag("AudioManager").d("\ud83d\udd07 \u64ad\u62a5\u97f3\u9891\u7126\u70b9\u4e22\u5931\uff0c\u505c\u6b62\u52a9\u624b\u64ad\u62a5")
                // stopPlaying clears the queue and the event id, so audio queued before a
                // transient loss is dropped rather than resumed when focus returns.
                stopPlaying()
            }
            android.media.AudioManager.AUDIOFOCUS_GAIN -> {
                Timber.tag("AudioManager").d("\ud83d\udd0a \u64ad\u62a5\u97f3\u9891\u7126\u70b9\u6062\u590d")
                setDucking(false)
            }
            else -> Unit
        }
    }

    /**
     * Calls the callback synchronously with true; no permission is checked or requested here.
     * RECORD_AUDIO must already be granted before startRecording is called.
     */
    fun requestMicrophonePermission(callback: (Boolean) -> Unit) {
        // 在应用中通常已经有权限了，直接返回 true
        callback(true)
    }

    /**
     * 持有通话路由直到 shutdown，等待结束提示音播放完成。
     */
    fun holdRouteUntilShutdownForEndTone() {
        // Only the flag is set here. The route is actually released later, by shutdown's delayed
        // restore.
        holdRouteUntilShutdown = true
        Timber.tag("AudioManager").d("\ud83d\udd12 \u6301\u6709\u901a\u8bdd\u8def\u7531\u81f3 shutdown\uff08\u7b49\u5f85\u7ed3\u675f\u63d0\u793a\u97f3\u64ad\u653e\uff09")
    }

    /**
     * 新会话开始前取消延迟的路由恢复与路由持有。
     */
    fun clearRouteHoldForNewSession() {
        // Cancelling the pending job stops a delayed MODE_NORMAL switch from a previous shutdown
        // from landing in the middle of the new session's call route.
        holdRouteUntilShutdown = false
        pendingRouteRestoreJob?.cancel()
        pendingRouteRestoreJob = null
    }

    /**
     * 预先获取播报音频焦点。
     */
    fun preAcquirePlaybackAudioFocus() {
        // If focus is granted, the later request inside startPlaybackLoop returns true at once.
        // The focus stays held until a release path runs: stopPlaying, handleInterruption, the end
        // of the playback loop or shutdown.
        val granted = requestPlaybackAudioFocus()
        Timber.tag("AudioManager").d("\ud83c\udfa7 \u9884\u83b7\u53d6\u64ad\u62a5\u97f3\u9891\u7126\u70b9: granted=$granted")
    }

    /**
     * 请求播报音频焦点（AUDIOFOCUS_GAIN_TRANSIENT）。
     */
    private fun requestPlaybackAudioFocus(): Boolean {
        // Cancels a release timer left by the previous playback round, so it cannot abandon the
        // focus this round is about to rely on.
        pendingPlaybackFocusReleaseJob?.cancel()
        pendingPlaybackFocusReleaseJob = null

        // Skips a second request while focus is held, so the stored request and its listener stay
        // the ones in force.
        if (hasPlaybackAudioFocus) return true

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        // Transient gain with media usage and speech content. The request is stored before it is
        // sent, so the abandon path can run even when the request is not granted.
        val focusRequest = AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setOnAudioFocusChangeListener(playbackFocusChangeListener)
            .setWillPauseWhenDucked(true)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
            .also { playbackAudioFocusRequest = it }

        val result = audioManager.requestAudioFocus(focusRequest)
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED counts as not holding focus. The stored
        // request is kept regardless.
        hasPlaybackAudioFocus = result == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!hasPlaybackAudioFocus) {
            Timber.tag("AudioManager").w("\u26a0\ufe0f \u672a\u83b7\u53d6\u5230\u64ad\u62a5\u97f3\u9891\u7126\u70b9\uff08result=$result\uff09")
        }
        return hasPlaybackAudioFocus
    }

    /**
     * 延迟释放播报焦点；到期时仍在播放则不释放。
     */
    private fun scheduleAbandonPlaybackAudioFocus() {
        // Replaces any earlier timer, so only the most recent release request counts.
        pendingPlaybackFocusReleaseJob?.cancel()
        pendingPlaybackFocusReleaseJob = scope.launch {
            delay(PLAYBACK_FOCUS_RELEASE_DELAY_MS)
            // Re-checks after PLAYBACK_FOCUS_RELEASE_DELAY_MS (1000 ms). If playback has started
            // again, the focus is kept. A chunk arriving at, say, 600 ms would already have
            // cancelled this job through requestPlaybackAudioFocus.
            if (!isPlaying) {
                abandonPlaybackAudioFocusNow()
            }
        }
    }

    /**
     * 立即释放播报焦点，并复位 Ducking 状态。
     */
    private fun abandonPlaybackAudioFocusNow() {
        pendingPlaybackFocusReleaseJob?.cancel()
        pendingPlaybackFocusReleaseJob = null

        // Returns early only when focus is not held and no request is stored. A request that was
        // made but not granted is still abandoned below.
        if (!hasPlaybackAudioFocus && playbackAudioFocusRequest == null) return

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        runCatching {
            playbackAudioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        }.onFailure { error ->
            Timber.tag("AudioManager").w("\u91ca\u653e\u64ad\u62a5\u97f3\u9891\u7126\u70b9\u5931\u8d25: ${error.message}")
        }
        hasPlaybackAudioFocus = false
        playbackAudioFocusRequest = null
        // Restores full volume on the current track, so the next playback round starts unducked.
        setDucking(false)
    }

    // ===== 录制相关方法 =====

    /**
     * 开始录音
     * - 使用 VOICE_COMMUNICATION 音频源
     * - 尝试启用系统 AGC/AEC/NS
     * - 采集数据交给 WebRTCAudioProcessor 处理后回调给 delegate
     */
    fun startRecording(sampleRate: Double = 16000.0) {
        // A second call while recording tears down the first session, then blocks the calling
        // thread for 100 ms before building the new one.
        if (isRecording) {
            Timber.tag("AudioManager").w("\u26a0\ufe0f \u68c0\u6d4b\u5230\u5df2\u7ecf\u5728\u5f55\u97f3\uff0c\u5148\u505c\u6b62\u5e76\u6e05\u7406")
            stopRecording()
            Thread.sleep(100) // 等待资源释放
        }

        // 保存并切换到通话模式
        val am = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        previousAudioMode = am.mode
        previousSpeakerphoneOn = am.isSpeakerphoneOn
        // Communication mode matches the VOICE_COMMUNICATION source used below. The speaker is
        // turned on unless BluetoothAudioOutputMonitor.shouldAllowAssistantPlayback reports
        // Bluetooth output.
        am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = !hasBluetoothAudioDevice()
        Timber.tag("AudioManager").d("\u2705 [\u901a\u8bdd\u6a21\u5f0f] MODE_IN_COMMUNICATION, isSpeakerphoneOn=${am.isSpeakerphoneOn}")

        // Stored before the frame size and the processor are derived from it.
        this.sampleRate = sampleRate

        // 检查 WebRTC 资源是否已初始化
        if (peerConnectionFactory == null || audioSource == null || virtualPeerConnection == null) {
            Timber.tag("AudioManager").w("\u26a0\ufe0f WebRTC \u8d44\u6e90\u672a\u521d\u59cb\u5316\uff0c\u91cd\u65b0\u521d\u59cb\u5316")
            // After shutdown has closed the peer connection, this path runs again. It creates a
            // new factory, audio source, peer connection and playback track.
            initializeWebRTC()
        }

        // The result is a byte count that depends on the device. A non-positive value signals an
        // unsupported rate or format, and recording then ends here before isRecording is set.
        val bufferSize = AudioRecord.getMinBufferSize(
            sampleRate.toInt(),
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )

        if (bufferSize <= 0) {
            delegate?.didEncounterError("\u65e0\u6cd5\u83b7\u53d6\u97f3\u9891\u7f13\u51b2\u533a\u5927\u5c0f")
            return
        }

        // 创建 WebRTC 音频轨道
        val currentAudioSource = audioSource
        if (currentAudioSource == null) {
            Timber.tag("AudioManager").e("\u274c WebRTC \u97f3\u9891\u6e90\u672a\u521d\u59cb\u5316")
            delegate?.didEncounterError("WebRTC \u97f3\u9891\u6e90\u672a\u521d\u59cb\u5316")
            return
        }

        // Each recording creates a new track from the shared source.
        val localAudioTrack = peerConnectionFactory?.createAudioTrack("audio0", currentAudioSource)
        if (localAudioTrack == null) {
            Timber.tag("AudioManager").e("\u274c \u65e0\u6cd5\u521b\u5efa WebRTC \u97f3\u9891\u8f68\u9053")
            delegate?.didEncounterError("\u65e0\u6cd5\u521b\u5efa WebRTC \u97f3\u9891\u8f68\u9053")
            return
        }

        webrtcAudioTrack = localAudioTrack

        // 将音频轨道添加到虚拟 PeerConnection 中
        val peerConnection = virtualPeerConnection
        if (peerConnection == null) {
            Timber.tag("AudioManager").e("\u274c PeerConnection \u6216 AudioTrack \u4e3a\u7a7a")
            delegate?.didEncounterError("PeerConnection \u672a\u521d\u59cb\u5316")
            return
        }

        try {
            val track = localAudioTrack
            // A null sender is only logged, and recording continues without the track attached. An
            // exception aborts startRecording before the AudioRecord is created.
            audioRtpSender = peerConnection.addTrack(track, listOf("localStream"))
            if (audioRtpSender != null) {
                Timber.tag("AudioManager").d("\u2705 [WebRTC] \u97f3\u9891\u8f68\u9053\u5df2\u6dfb\u52a0\u5230\u865a\u62df PeerConnection\uff0c\u97f3\u9891\u5904\u7406\u5df2\u6fc0\u6d3b")
            } else {
                Timber.tag("AudioManager").w("\u26a0\ufe0f [WebRTC] \u6dfb\u52a0\u97f3\u9891\u8f68\u9053\u5931\u8d25")
            }
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u6dfb\u52a0\u97f3\u9891\u8f68\u9053\u5f02\u5e38")
            delegate?.didEncounterError("\u6dfb\u52a0\u97f3\u9891\u8f68\u9053\u5931\u8d25: ${e.message}")
            return
        }

        // 处理后的音频以 Base64 回调给 delegate
        val processCallback: (ByteArray) -> Unit = { audioData ->
            val base64Audio = Base64.encodeToString(audioData, Base64.NO_WRAP)
            scope.launch {
                // NO_WRAP keeps the Base64 text on a single line. The launch moves delivery from
                // the IO capture thread to the main dispatcher.
                delegate?.didCaptureAudioChunk(base64Audio)
            }
        }

        // The processor receives frames from the capture loop and playback references from the
        // playback loop. It returns output only through processCallback.
        audioProcessor = WebRTCAudioProcessor(
            currentAudioSource,
            localAudioTrack,
            sampleRate,
            processCallback
        )

        // The AudioRecord buffer is twice the minimum, with 4096 bytes as the floor. For example,
        // a minimum of 1280 gives 2560, which is raised to 4096; a minimum of 3840 gives 7680.
        val playbackBufferSize = (bufferSize * 2).coerceAtLeast(4096)
        try {
            // The effects below are attached to this record's session id. A constructor that
            // throws leads to the catch below, which reports the error.
            val recordInstance = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRate.toInt(),
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                playbackBufferSize
            )
            audioRecord = recordInstance
            val sessionId = recordInstance.audioSessionId
            // Saved so that an AudioTrack built while recording joins the same session.
            sharedAudioSessionId = sessionId
            Timber.tag("AudioManager").d("\u2705 AudioRecord \u521b\u5efa\u6210\u529f, audioSessionId: $sessionId")

            // 记录本次是否成功启用 AGC，供日志输出
            var agcEnabledOnThisSession = false

            // The effect is created only when the platform reports it available. A failure is
            // logged and recording continues without it.
            if (AutomaticGainControl.isAvailable()) {
                try {
                    agc = AutomaticGainControl.create(sessionId)
                    agc?.setEnabled(true)
                    Timber.tag("AudioManager").d("\u2705 AutomaticGainControl \u5df2\u542f\u7528")
                    agcEnabledOnThisSession = true
                } catch (e: Exception) {
                    Timber.tag("AudioManager").w("\u26a0\ufe0f \u65e0\u6cd5\u542f\u7528 AutomaticGainControl: ${e.message}")
                }
            } else {
                Timber.tag("AudioManager").w("\u26a0\ufe0f \u8bbe\u5907\u4e0d\u652f\u6301 AutomaticGainControl")
            }

            // create can return null even when the effect is reported available, so the field is
            // set only for a non-null instance.
            if (AcousticEchoCanceler.isAvailable()) {
                try {
                    val canceler = AcousticEchoCanceler.create(sessionId)
                    if (canceler != null) {
                        canceler.setEnabled(true)
                        aec = canceler
                        Timber.tag("AudioManager").d("\u2705 AcousticEchoCanceler \u5df2\u542f\u7528")
                    }
                } catch (e: Exception) {
                    Timber.tag("AudioManager").w("\u26a0\ufe0f AEC \u521d\u59cb\u5316\u5931\u8d25: ${e.message}")
                }
            }
            // Follows the same pattern as the echo canceller: the field is set only when create
            // returns an instance.
            if (NoiseSuppressor.isAvailable()) {
                try {
                    val suppressor = NoiseSuppressor.create(sessionId)
                    if (suppressor != null) {
                        suppressor.setEnabled(true)
                        ns = suppressor
                        Timber.tag("AudioManager").d("\u2705 NoiseSuppressor \u5df2\u542f\u7528")
                    }
                } catch (e: Exception) {
                    Timber.tag("AudioManager").w("\u26a0\ufe0f NS \u521d\u59cb\u5316\u5931\u8d25: ${e.message}")
                }
            }

            // 启动录音
            audioRecord?.startRecording()
            Timber.tag("AudioManager").d("\u2705 \u5f55\u97f3\u542f\u52a8\u6210\u529f\uff0c\u97f3\u9891\u6e90: VOICE_COMMUNICATION\uff08\u7cfb\u7edf\u7ea7 AEC \u5df2\u542f\u7528\uff09")
            Timber.tag("AudioManager").d("\u2705 [WebRTC] WebRTC \u97f3\u9891\u5904\u7406\uff08AEC/NS/AGC\uff09\u5df2\u542f\u7528")
            val agcStatus = if (agcEnabledOnThisSession) "\u542f\u7528" else "\u7981\u7528"
            Timber.tag("AudioManager").d("\u2705 \u5f55\u97f3\u914d\u7f6e: AGC=$agcStatus, \u8f6f\u4ef6\u589e\u76ca=${audioProcessor?.audioGain ?: "N/A"}x")
            // The flag is set after a successful start and before the capture coroutine is
            // launched below, so the loop condition holds on its first check.
            isRecording = true
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u5f55\u97f3\u542f\u52a8\u5931\u8d25")
            delegate?.didEncounterError("\u542f\u52a8\u5f55\u97f3\u5931\u8d25: ${e.message}")
            // On failure the record and effects are released and the previous mode and speaker
            // route are restored, since isRecording stays false and stopRecording will not run.
            audioRecord?.release()
            audioRecord = null
            agc?.release(); agc = null
            aec?.release(); aec = null
            ns?.release(); ns = null
            am.mode = previousAudioMode
            am.isSpeakerphoneOn = previousSpeakerphoneOn
            return
        }

        // 100ms 一帧
        val frameSize = (0.1 * sampleRate).toInt()
        // 16-bit PCM 读缓冲
        val buffer = ShortArray(frameSize)

        // A frame is a tenth of a second of samples. At 16000 Hz that is 1600 shorts, or 3200
        // bytes. The loop ends when it is cancelled, when isRecording is false, when audioRecord
        // is null or when a read fails.
        captureJob = scope.launch(Dispatchers.IO) {
            while (isActive && isRecording) {
                // AudioRecord 已被释放时退出循环
                val record = audioRecord ?: break
                // Blocks until samples are available. The return value counts shorts, not bytes: 0
                // means nothing was read yet, and a negative value is an AudioRecord error code.
                val readBytes = record.read(buffer, 0, buffer.size)
                if (readBytes > 0) {
                    // Each short takes two little-endian bytes, so 1600 shorts fill 3200 bytes. A
                    // new array is allocated for every frame.
                    val byteBuffer = ByteArray(readBytes * 2)
                    ByteBuffer.wrap(byteBuffer)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer()
                        .put(buffer, 0, readBytes)
                    // Runs on the IO thread. The processor's callback then posts the Base64 result
                    // back to the main dispatcher.
                    audioProcessor?.processAudioBuffer(byteBuffer, sampleRate)
                } else if (readBytes < 0) {
                    Timber.tag("AudioManager").e("\u274c \u8bfb\u53d6\u97f3\u9891\u5931\u8d25: $readBytes")
                    // A read error ends the loop, but isRecording stays true until stopRecording
                    // is called.
                    break
                }
            }
        }
    }

    /**
     * 初始化 WebRTC 资源
     * - AudioSource 创建一次，在多次录音会话间复用
     * - 创建虚拟 PeerConnection 与播放轨道
     */
    private fun initializeWebRTC() {
        // Process-wide initialization, run on every rebuild as well as at construction.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )

        // 视频编解码工厂（构建 PeerConnectionFactory 所需）
        virtualPeerConnection?.dispose(); virtualPeerConnection = null
        audioSource?.dispose(); audioSource = null
        peerConnectionFactory?.dispose(); peerConnectionFactory = null
        eglBase?.release()
        val egl = EglBase.create()
        eglBase = egl
        val videoEncoderFactory = DefaultVideoEncoderFactory(
            egl.eglBaseContext,
            true,
            true
        )

        val videoDecoderFactory = DefaultVideoDecoderFactory(egl.eglBaseContext)

        val options = PeerConnectionFactory.Options()

        // No custom audio device module is supplied, so the factory uses its default one.
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(videoEncoderFactory)
            .setVideoDecoderFactory(videoDecoderFactory)
            .setOptions(options)
            .createPeerConnectionFactory()

        // 创建音频源（可重复使用，只需要创建一次）
        val audioConstraints = MediaConstraints()
        // Uses default constraints. The source is shared by every recording's track until the next
        // rebuild.
        audioSource = peerConnectionFactory?.createAudioSource(audioConstraints)

        // Must run before createWebRTCPlaybackTrack, which adds its track to the peer connection
        // only when the connection exists.
        createVirtualPeerConnection()

        createWebRTCPlaybackTrack()

        Timber.tag("AudioManager").d("\u2705 [WebRTC] \u97f3\u9891\u4f1a\u8bdd\u5df2\u914d\u7f6e")
        Timber.tag("AudioManager").d("\u2705 [WebRTC] \u7cfb\u7edf\u7ea7 AEC \u5df2\u901a\u8fc7 VOICE_COMMUNICATION \u542f\u7528")
        Timber.tag("AudioManager").d("\u2705 [WebRTC] WebRTC \u97f3\u9891\u5904\u7406\uff08AEC/NS/AGC\uff09\u5df2\u81ea\u52a8\u542f\u7528")
        Timber.tag("AudioManager").d("\u2705 [WebRTC] \u64ad\u653e\u8f68\u9053\u5df2\u521b\u5efa\uff0cAEC \u53ef\u4ee5\u83b7\u53d6\u53c2\u8003\u4fe1\u53f7")
    }

    /**
     * 创建 WebRTC 播放轨道，并添加到虚拟 PeerConnection
     */
    private fun createWebRTCPlaybackTrack() {
        // Does nothing when there is no factory.
        val factory = peerConnectionFactory ?: return

        // 播放轨道使用独立的音频源
        val playbackAudioSource = factory.createAudioSource(MediaConstraints())
        // The track gets its own source. No samples are pushed into that source here.
        webrtcPlaybackTrack = factory.createAudioTrack("playback", playbackAudioSource)

        webrtcPlaybackTrack?.setEnabled(true)

        val pc = virtualPeerConnection
        val playbackTrack = webrtcPlaybackTrack
        if (pc != null && playbackTrack != null) {
            // Uses its own stream id, separate from the recording track's "localStream".
            val sender = pc.addTrack(playbackTrack, listOf("playbackStream"))
            if (sender != null) {
                Timber.tag("AudioManager").d("\u2705 [WebRTC] \u64ad\u653e\u8f68\u9053\u5df2\u6dfb\u52a0\u5230 PeerConnection\uff0cAEC \u53ef\u4ee5\u83b7\u53d6\u53c2\u8003\u4fe1\u53f7")
            } else {
                Timber.tag("AudioManager").w("\u26a0\ufe0f [WebRTC] \u6dfb\u52a0\u64ad\u653e\u8f68\u9053\u5931\u8d25")
            }
        }

        Timber.tag("AudioManager").d("\u2705 [WebRTC] \u64ad\u653e\u8f68\u9053\u5df2\u521b\u5efa\uff0cAudioTrack \u5c06\u5728\u9996\u6b21\u64ad\u653e\u65f6\u521b\u5efa")
    }

    /**
     * 是否应按蓝牙输出处理（由 [BluetoothAudioOutputMonitor.shouldAllowAssistantPlayback] 判定）。
     */
    private fun hasBluetoothAudioDevice(): Boolean =
        BluetoothAudioOutputMonitor.shouldAllowAssistantPlayback(context)

    /**
     * Lowercasing with Locale.US keeps the comparison independent of the device's default locale.
     */
    private fun isXiaomiFamilyDevice(): Boolean {
        val m = Build.MANUFACTURER.lowercase(Locale.US)
        return m == "xiaomi" || m == "redmi" || m == "poco"
    }

    /**
     * Safe to call when no enhancer exists. Release errors are only logged, and the field is
     * always cleared.
     */
    private fun releasePlaybackLoudnessEnhancer() {
        try {
            playbackLoudnessEnhancer?.release()
        } catch (e: Exception) {
            Timber.tag("AudioManager").w("\u91ca\u653e LoudnessEnhancer: ${e.message}")
        }
        playbackLoudnessEnhancer = null
    }

    /**
     * Any previous enhancer is released first, so each track has at most one. When the device
     * check fails, the field stays null and the software gain applies instead.
     */
    private fun attachXiaomiPlaybackLoudnessIfNeeded(track: android.media.AudioTrack) {
        releasePlaybackLoudnessEnhancer()
        if (!isXiaomiFamilyDevice()) return
        try {
            val enhancer = LoudnessEnhancer(track.audioSessionId)
            enhancer.setEnabled(true)
            // The target gain is in millibels: 1800 mB is +18 dB.
            val targetMb = 1800
            enhancer.setTargetGain(targetMb)
            playbackLoudnessEnhancer = enhancer
            Timber.tag("AudioManager").d("\u2705 \u5c0f\u7c73\u7cfb\u8bbe\u5907\uff1a\u64ad\u653e\u8f68 LoudnessEnhancer +${targetMb}mB, audioSession=${track.audioSessionId}")
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u5c0f\u7c73\u64ad\u653e\u589e\u76ca\u9644\u52a0\u5931\u8d25")
            // After a failure the field is null again, so effectivePlaybackGain falls back to the
            // software gain of 3.5.
            releasePlaybackLoudnessEnhancer()
        }
    }

    /** 写出前应用的软件增益；挂载 LoudnessEnhancer 时为 1.0 */
    private fun effectivePlaybackGain(): Float =
        if (playbackLoudnessEnhancer != null) 1.0f else audioGain

    /**
     * Scales little-endian 16-bit samples in place and clamps them. For example, bytes 0x10, 0x27
     * hold 10000; 10000 × 3.5 = 35000, which is clamped to 32767 and written back as 0xFF, 0x7F. A
     * value of -1000 becomes -3500.
     */
    private fun applyPlaybackGainInPlace(pcm: ByteArray): Float {
        val g = effectivePlaybackGain()
        // A gain of exactly 1.0, which applies while the enhancer is attached, leaves the bytes
        // untouched.
        if (g == 1.0f) return g
        var i = 0
        // Stops before a trailing odd byte, which is left unchanged.
        while (i + 1 < pcm.size) {
            // The low byte is masked to 0–255. The high byte keeps its sign when shifted, so
            // toShort yields the signed sample.
            val sample = ((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)).toShort()
            // The float product is truncated toward zero by toInt before clamping to the short
            // range.
            val boosted = (sample * g).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            pcm[i] = (boosted and 0xff).toByte()
            pcm[i + 1] = ((boosted shr 8) and 0xff).toByte()
            i += 2
        }
        return g
    }

    /**
     * 确保存在与采样率匹配、已初始化的播放 AudioTrack；检测到蓝牙时配置蓝牙路由。
     */
    private fun ensurePlaybackAudioTrack(sampleRate: Double) {
        // An existing track is kept only when its rate is within 1 Hz of the requested rate and
        // its state is initialized. Otherwise its enhancer and the track itself are released, and
        // a new track is built below.
        val existingTrack = androidAudioTrack
        if (existingTrack != null) {
            val currentRate = existingTrack.sampleRate.toDouble()
            // For example, an existing 16000 Hz track is reused for 16000.0, but is rebuilt for a
            // 24000.0 request.
            if (abs(currentRate - sampleRate) < 1.0) {
                if (existingTrack.state == AudioTrack.STATE_INITIALIZED) {
                    return
                }
                Timber.tag("AudioManager").w("\u26a0\ufe0f AudioTrack \u72b6\u6001\u5f02\u5e38\uff0c\u91cd\u65b0\u521b\u5efa")
                try {
                    releasePlaybackLoudnessEnhancer()
                    androidAudioTrack?.stop()
                    androidAudioTrack?.release()
                } catch (e: Exception) {
                    Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e\u65e7 AudioTrack \u5931\u8d25")
                }
                androidAudioTrack = null
            } else {
                Timber.tag("AudioManager").d("\ud83d\udd04 \u91c7\u6837\u7387\u4e0d\u5339\u914d\uff08\u5f53\u524d: $currentRate, \u9700\u8981: $sampleRate\uff09\uff0c\u91cd\u65b0\u521b\u5efa AudioTrack")
                try {
                    releasePlaybackLoudnessEnhancer()
                    androidAudioTrack?.stop()
                    androidAudioTrack?.release()
                } catch (e: Exception) {
                    Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e\u65e7 AudioTrack \u5931\u8d25")
                }
                androidAudioTrack = null
            }
        }

        // Bluetooth detection decides both the audio mode switch and the preferred device set on
        // the new track.
        val hasBluetooth = hasBluetoothAudioDevice()
        val am = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        var preferredDevice: AudioDeviceInfo? = null
        if (hasBluetooth) {
            Timber.tag("AudioManager").d("\ud83d\udd35 \u68c0\u6d4b\u5230\u84dd\u7259\u8bbe\u5907\uff0c\u5f3a\u5236\u914d\u7f6e\u97f3\u9891\u8def\u7531\u5230\u84dd\u7259")
            val devices = am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS)
            // SCO is preferred over A2DP when both are listed as outputs.
            val scoDevice = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
            val a2dpDevice = devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
            val hasSco = scoDevice != null
            val hasA2dp = a2dpDevice != null
            preferredDevice = scoDevice ?: a2dpDevice
            Timber.tag("AudioManager").d("\ud83d\udd35 \u84dd\u7259\u8bbe\u5907\u7c7b\u578b: SCO=$hasSco, A2DP=$hasA2dp, device=${preferredDevice?.productName}")
            try {
                // The SCO path runs only when an SCO output exists and off-call SCO is available.
                // It blocks the calling thread until BluetoothScoController.start returns, then
                // waits 380 ms if it reported ready or 200 ms otherwise, before the track is
                // built.
                if (hasSco && am.isBluetoothScoAvailableOffCall) {
                    Timber.tag("AudioManager").d("\ud83d\udd35 \u914d\u7f6e\u4e3a\u84dd\u7259 SCO \u6a21\u5f0f\uff08\u7b49\u5f85 SCO \u5c31\u7eea\uff09")
                    am.mode = android.media.AudioManager.MODE_IN_COMMUNICATION
                    am.isSpeakerphoneOn = false
                    // 同步等待 SCO 建立后再创建 AudioTrack
                    runBlocking(Dispatchers.IO) {
                        val scoReady = BluetoothScoController.start(context)
                        delay(if (scoReady) 380L else 200L)
                        Timber.tag("AudioManager").d("\ud83d\udd35 \u2705 \u84dd\u7259 SCO \u9884\u51c6\u5907\u5b8c\u6210 ok=$scoReady")
                    }
                } else if (hasA2dp) {
                    Timber.tag("AudioManager").d("\ud83d\udd35 \u914d\u7f6e\u4e3a\u84dd\u7259 A2DP \u6a21\u5f0f")
                    // A2DP uses normal mode with the speaker off, replacing the communication mode
                    // set by startRecording.
                    am.mode = android.media.AudioManager.MODE_NORMAL
                    am.isSpeakerphoneOn = false
                    Timber.tag("AudioManager").d("\ud83d\udd35 \u2705 \u84dd\u7259 A2DP \u5df2\u914d\u7f6e")
                }
            } catch (e: SecurityException) {
                // Routing failures are only logged, and the track is still created on the default
                // route.
                Timber.tag("AudioManager").e(e, "%s", "\u274c \u6743\u9650\u4e0d\u8db3\uff0c\u65e0\u6cd5\u914d\u7f6e\u84dd\u7259\u97f3\u9891\u8def\u7531")
            } catch (e: Exception) {
                Timber.tag("AudioManager").e(e, "%s", "\u274c \u914d\u7f6e\u84dd\u7259\u97f3\u9891\u8def\u7531\u5931\u8d25")
            }
        }

        val intRate = sampleRate.toInt()
        val minBufferSize = AudioTrack.getMinBufferSize(
            intRate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // No track is created, so androidAudioTrack stays null and startPlaybackLoop stops there.
        if (minBufferSize <= 0) {
            Timber.tag("AudioManager").e("\u274c \u65e0\u6cd5\u83b7\u53d6\u64ad\u653e\u7f13\u51b2\u533a\u5927\u5c0f")
            return
        }

        try {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val format = AudioFormat.Builder()
                .setSampleRate(intRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
            // Stream mode with a buffer twice the platform minimum. Data is supplied by the
            // blocking writes in the playback loop.
            val builder = AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(format)
                .setBufferSizeInBytes(minBufferSize * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
            // A nonzero id exists only while a recording is active. The track keeps that session
            // after recording stops, until it is rebuilt.
            if (sharedAudioSessionId != 0) {
                builder.setSessionId(sharedAudioSessionId)
                Timber.tag("AudioManager").d("\u2705 \u4f7f\u7528\u5171\u4eab AudioSession: $sharedAudioSessionId\uff08\u4f18\u5316 AEC\uff09")
            }
            androidAudioTrack = builder.build()

            if (hasBluetooth) {
                val device = preferredDevice
                if (device != null) {
                    try {
                        // setPreferredDevice reports success as a boolean; a false result is only
                        // logged.
                        if (androidAudioTrack?.setPreferredDevice(device) == true) {
                            Timber.tag("AudioManager").d("\u2705 \u5df2\u8bbe\u7f6e\u9996\u9009\u8f93\u51fa\u8bbe\u5907\u4e3a\u84dd\u7259: ${device.productName}")
                        } else {
                            Timber.tag("AudioManager").w("\u26a0\ufe0f \u8bbe\u7f6e\u9996\u9009\u8f93\u51fa\u8bbe\u5907\u5931\u8d25")
                        }
                    } catch (e: Exception) {
                        Timber.tag("AudioManager").e(e, "%s", "\u274c \u8bbe\u7f6e\u9996\u9009\u8f93\u51fa\u8bbe\u5907\u5f02\u5e38")
                    }
                }
                Timber.tag("AudioManager").d("\u2705 AudioTrack \u5df2\u521b\u5efa\uff08\u5f3a\u5236\u84dd\u7259\u8def\u7531\uff09\uff0c\u91c7\u6837\u7387: $sampleRate Hz")
            } else {
                Timber.tag("AudioManager").d("\u2705 AudioTrack \u5df2\u521b\u5efa\uff08\u4f20\u7edf\u65b9\u5f0f\uff09\uff0c\u91c7\u6837\u7387: $sampleRate Hz")
            }

            val createdTrack = androidAudioTrack
            // The builder can return a track that is not initialized. Such a track is set to null
            // so callers see no track at all, and the enhancer is attached only to a usable track.
            if (createdTrack != null && createdTrack.state == AudioTrack.STATE_INITIALIZED) {
                Timber.tag("AudioManager").d("\u2705 AudioTrack \u521d\u59cb\u5316\u6210\u529f")
                attachXiaomiPlaybackLoudnessIfNeeded(createdTrack)
            } else {
                Timber.tag("AudioManager").e("\u274c AudioTrack \u521b\u5efa\u5931\u8d25\uff0c\u72b6\u6001: ${androidAudioTrack?.state}")
                androidAudioTrack = null
            }
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u521b\u5efa AudioTrack \u5931\u8d25")
            androidAudioTrack = null
        }
    }

    /**
     * 创建虚拟 PeerConnection（不连接任何远端，用于激活音频处理）
     */
    private fun createVirtualPeerConnection() {
        val factory = peerConnectionFactory ?: return
        // With no ICE servers and no signalling, the connection stays local. The observer
        // callbacks below only log.
        val rtcConfig = PeerConnection.RTCConfiguration(emptyList())
        MediaConstraints()
        virtualPeerConnection = factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
                Timber.tag("AudioManager").d("📡 [WebRTC] 信令状态变化: $newState")
            }

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                Timber.tag("AudioManager").d("🧊 [WebRTC] ICE 连接状态: $newState")
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {
            }

            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
                Timber.tag("AudioManager").d("🧊 [WebRTC] ICE 收集状态: $newState")
            }

            override fun onIceCandidate(candidate: IceCandidate?) {
                // 虚拟连接，不处理 ICE 候选
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
            }

            override fun onAddStream(stream: MediaStream?) {
            }

            override fun onRemoveStream(stream: MediaStream?) {
            }

            override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
                // 虚拟连接，不处理远端轨道
            }

            override fun onDataChannel(dataChannel: DataChannel?) {
            }

            override fun onRenegotiationNeeded() {
                Timber.tag("AudioManager").d("🔄 [WebRTC] 需要重新协商")
            }

            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                Timber.tag("AudioManager").d("🔗 [WebRTC] PeerConnection 状态: $newState")
            }
        })
        Timber.tag("AudioManager").d("\u2705 [WebRTC] \u865a\u62df PeerConnection \u5df2\u521b\u5efa\uff08\u7528\u4e8e\u6fc0\u6d3b\u97f3\u9891\u5904\u7406\uff09")
    }

    /**
     * 停止录音并释放录音相关资源（保留 WebRTC 核心资源）
     */
    fun stopRecording() {
        // Without an active recording nothing is released and the delegate is not notified.
        if (!isRecording) return
        Timber.tag("AudioManager").d("\ud83d\uded1 \u5f00\u59cb\u505c\u6b62\u5f55\u97f3")

        // The capture job is cancelled before the record is stopped and released. The loop also
        // exits once it sees audioRecord as null.
        captureJob?.cancel()
        captureJob = null

        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u505c\u6b62 AudioRecord \u5931\u8d25")
        }

        // Each effect is released in its own try, so one failure does not keep the others, or the
        // record, alive.
        try {
            agc?.release()
            agc = null
            Timber.tag("AudioManager").d("\u2705 AutomaticGainControl \u5df2\u91ca\u653e")
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e AutomaticGainControl \u5931\u8d25")
        }

        try {
            aec?.release()
            aec = null
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e AEC \u5931\u8d25")
        }

        try {
            ns?.release()
            ns = null
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e NS \u5931\u8d25")
        }

        try {
            audioRecord?.release()
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e AudioRecord \u5931\u8d25")
        }
        audioRecord = null
        // The session id is reset so a playback track built later does not join the released
        // session. Setting audioProcessor to null stops playback references from going anywhere.
        sharedAudioSessionId = 0
        audioProcessor = null

        val pc = virtualPeerConnection
        val sender = audioRtpSender
        // Removing the sender leaves the peer connection free for the next recording's track.
        if (pc != null && sender != null) {
            try {
                if (pc.removeTrack(sender)) {
                    Timber.tag("AudioManager").d("\u2705 [WebRTC] \u97f3\u9891\u8f68\u9053\u5df2\u4ece\u865a\u62df PeerConnection \u79fb\u9664")
                } else {
                    Timber.tag("AudioManager").w("\u26a0\ufe0f [WebRTC] \u79fb\u9664\u97f3\u9891\u8f68\u9053\u5931\u8d25")
                }
            } catch (e: Exception) {
                Timber.tag("AudioManager").e(e, "%s", "\u274c \u79fb\u9664\u97f3\u9891\u8f68\u9053\u5f02\u5e38")
            }
        }
        audioRtpSender = null

        webrtcAudioTrack?.setEnabled(false)
        webrtcAudioTrack?.dispose()
        webrtcAudioTrack = null

        // The flag is cleared only after all resources are released.
        isRecording = false
        Timber.tag("AudioManager").d("\u2705 \u5f55\u97f3\u5df2\u505c\u6b62\uff0c\u8d44\u6e90\u5df2\u6e05\u7406\uff08\u4fdd\u7559 WebRTC \u6838\u5fc3\u8d44\u6e90\uff09")

        // 未在播放时恢复音频路由（路由持有中则跳过）
        if (!isPlaying) {
            // The route is restored only when playback is also idle and no end-tone hold is
            // active.
            if (holdRouteUntilShutdown) {
                Timber.tag("AudioManager").d("\u23f8\ufe0f stopRecording: \u8def\u7531\u6301\u6709\u4e2d\uff0c\u8df3\u8fc7 MODE_NORMAL \u6062\u590d")
            } else {
                deactivateAudioSession()
            }
        }

        // Called synchronously on the caller's thread, unlike the capture callbacks, which are
        // posted to the main dispatcher.
        delegate?.didFinishRecording()
    }

    /**
     * 开关 Duck：降低或恢复播报音量
     */
    fun setDucking(duck: Boolean) {
        // Repeated calls with the same value do nothing. The state is recorded even without a
        // track, and startPlaybackLoop applies it later.
        if (isDucking == duck) return
        isDucking = duck
        val track = androidAudioTrack ?: return
        try {
            val volume = if (duck) duckVolume else 1.0f
            // The same volume goes to both channels of the mono track: 0.5 when ducked, 1.0
            // otherwise.
            track.setStereoVolume(volume, volume)
            Timber.tag("AudioManager").d("\ud83d\udd09 Ducking ${if (duck) "\u5f00" else "\u5173"} -> volume=$volume")
        } catch (e: Exception) {
            Timber.tag("AudioManager").w("setVolume \u5931\u8d25: ${e.message}")
        }
    }

    // ===== 播放相关方法 =====

    // 待播放的 16-bit PCM 数据块
    private val audioQueue: Queue<ByteArray> = ConcurrentLinkedQueue()

    /**
     * Volatile because it is read on the main thread and written from the IO loop. It becomes true
     * only after the track has started playing.
     */
    @Volatile var isPlaying: Boolean = false
    private var playbackJob: Job? = null
    /**
     * Serializes starts. During the 1000 ms start delay isPlaying is still false, so every chunk
     * that arrives launches a starter. Those starters wait here, then see isPlaying true and skip,
     * which leaves a single loop running.
     */
    private val playbackStartMutex = Mutex()

    /**
     * Set by handleInterruption. A new eventId, resetInterruptionState or shutdown clears it.
     * While it is set, chunks are dropped and the playback loop exits.
     */
    private var isInterrupted = false // 打断标志，收到打断事件时设置为 true

    // 记录当前播放的 eventId
    private var currentEventId: Int? = null

    // 播报软件增益（线性缩放）
    private val audioGain = 3.5f

    /**
     * The rate of the latest chunk wins. It is used when the track is built and for the playback
     * reference.
     */
    private var playbackSampleRate = 16000.0

    /**
     * 添加音频数据到播放队列
     * @param eventId 可选的事件ID，用于检测新一轮事件
     */
    fun addAudioChunk(base64Audio: String, sampleRate: Double = 16000.0, eventId: Int? = null) {
        // 新的 eventId 会重置打断标志，但不清空队列
        if (eventId != null && eventId != currentEventId) {
            // stopPlaying and handleInterruption reset currentEventId to null, so the first chunk
            // after either of them that carries any eventId clears the flag. Chunks without an
            // eventId stay dropped until resetInterruptionState runs.
            isInterrupted = false
            Timber.tag("AudioManager").d("\ud83d\udd04 \u65b0 eventId ($eventId)\uff0c\u91cd\u7f6e\u6253\u65ad\u72b6\u6001\u4ee5\u5141\u8bb8\u64ad\u653e")
        }

        if (isInterrupted) {
            return
        }

        // Malformed Base64 makes decode throw to the caller before anything is queued.
        val audioData = Base64.decode(base64Audio, Base64.NO_WRAP) ?: return
        // 保存采样率供播放时使用
        playbackSampleRate = sampleRate
        // 更新事件ID，不清空队列
        if (eventId != null) {
            // The first eventId is adopted. A different id replaces it, while chunks already
            // queued keep playing.
            if (currentEventId == null) {
                currentEventId = eventId
            } else if (eventId != currentEventId) {
                Timber.tag("AudioManager").d("\ud83d\udd04 eventId \u53d8\u5316: $currentEventId -> $eventId\uff08\u4e0d\u6e05\u7a7a\u961f\u5217\uff09")
                currentEventId = eventId
            }
        }

        // Offered from the caller's thread and polled by the IO playback loop.
        audioQueue.offer(audioData)

        // Checking before the launch avoids a coroutine per chunk while playing. startPlaybackLoop
        // checks again under the mutex.
        if (!isPlaying) {
            scope.launch(Dispatchers.IO) {
                playbackStartMutex.withLock {
                    if (!isPlaying) {
                        startPlaybackLoop()
                    }
                }
            }
        }
    }

    /**
     * 清空音频队列
     */
    private fun clearAudioQueue() {
        // Called from the playback loop after an interruption. It stops and flushes the track and
        // schedules the focus release, but keeps the track itself.
        audioQueue.clear()
        playbackJob?.cancel()
        playbackJob = null
        try {
            androidAudioTrack?.stop()
            androidAudioTrack?.flush()
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u505c\u6b62 AudioTrack \u5931\u8d25")
        }
        isPlaying = false
        scheduleAbandonPlaybackAudioFocus()
    }

    /**
     * 启动播放循环：获取焦点、延迟后启动 AudioTrack，并在后台协程中持续消费队列
     */
    private suspend fun startPlaybackLoop() {
        if (isPlaying) return
        // When focus is denied, everything queued so far is dropped. The next chunk triggers a
        // fresh attempt.
        if (!requestPlaybackAudioFocus()) {
            Timber.tag("AudioManager").w("\u26a0\ufe0f \u672a\u83b7\u5f97\u97f3\u9891\u7126\u70b9\uff0c\u8df3\u8fc7\u672c\u8f6e\u52a9\u624b\u64ad\u62a5")
            audioQueue.clear()
            return
        }

        Timber.tag("AudioManager").d("\u23f3 \u5df2\u83b7\u53d6\u97f3\u9891\u7126\u70b9\uff0c\u5ef6\u8fdf 1000ms \u540e\u5f00\u59cb\u64ad\u62a5")
        // Runs while holding playbackStartMutex. Chunks that arrive during the wait pile up in the
        // queue and are played once the loop starts.
        delay(PLAYBACK_FOCUS_START_DELAY_MS)
        // The round is abandoned if focus was lost, an interruption arrived or stopPlaying emptied
        // the queue during the wait. Focus release is scheduled in that case.
        if (!hasPlaybackAudioFocus || isInterrupted || audioQueue.isEmpty()) {
            Timber.tag("AudioManager").d("\u26a0\ufe0f \u5ef6\u8fdf\u671f\u95f4\u64ad\u653e\u6761\u4ef6\u53d8\u5316\uff0c\u53d6\u6d88\u672c\u8f6e\u64ad\u62a5")
            scheduleAbandonPlaybackAudioFocus()
            return
        }

        // 确保 AudioTrack 已创建并使用当前采样率
        ensurePlaybackAudioTrack(playbackSampleRate)

        // A null track means ensurePlaybackAudioTrack could not build one. Queued chunks stay in
        // the queue and focus stays held.
        val audioTrack = androidAudioTrack
        if (audioTrack == null) {
            Timber.tag("AudioManager").e("\u274c Android AudioTrack \u672a\u521d\u59cb\u5316")
            return
        }
        // 实际用于播放的 AudioTrack（重建后指向新实例）
        var activeTrack: android.media.AudioTrack = audioTrack

        // 检查 AudioTrack 状态
        if (audioTrack.state != android.media.AudioTrack.STATE_INITIALIZED) {
            Timber.tag("AudioManager").w("\u26a0\ufe0f AudioTrack \u72b6\u6001\u5f02\u5e38: ${audioTrack.state}\uff0c\u5c1d\u8bd5\u91cd\u65b0\u521b\u5efa")
            // Second attempt to get an initialized track. If it is still unusable, the method
            // returns without playing.
            ensurePlaybackAudioTrack(playbackSampleRate)
            val newAudioTrack = androidAudioTrack
            if (newAudioTrack == null) {
                Timber.tag("AudioManager").e("\u274c \u91cd\u65b0\u521b\u5efa AudioTrack \u5931\u8d25")
                return
            }
            if (newAudioTrack.state != android.media.AudioTrack.STATE_INITIALIZED) {
                Timber.tag("AudioManager").e("\u274c AudioTrack \u4ecd\u672a\u521d\u59cb\u5316")
                return
            }
            activeTrack = newAudioTrack
        }

        // 启动 AudioTrack 播放
        try {
            // play is called whenever the track is not already playing, which covers both stopped
            // and paused.
            if (activeTrack.playState == android.media.AudioTrack.PLAYSTATE_STOPPED) {
                Timber.tag("AudioManager").d("\ud83d\udd04 AudioTrack \u5df2\u505c\u6b62\uff0c\u91cd\u65b0\u542f\u52a8\u64ad\u653e")
                activeTrack.play()
            } else if (activeTrack.playState != android.media.AudioTrack.PLAYSTATE_PLAYING) {
                activeTrack.play()
            }
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u542f\u52a8 AudioTrack \u5931\u8d25")
            // 释放后重新创建并播放
            try {
                // Recovery after play throws: the enhancer and track are released, a new track is
                // built and play is retried once. A second failure ends the round.
                releasePlaybackLoudnessEnhancer()
                androidAudioTrack?.release()
            } catch (releaseError: Exception) {
                Timber.tag("AudioManager").e(releaseError, "%s", "\u274c \u91ca\u653e AudioTrack \u5931\u8d25")
            }
            androidAudioTrack = null
            ensurePlaybackAudioTrack(playbackSampleRate)
            val recreatedAudioTrack = androidAudioTrack
            if (recreatedAudioTrack == null) {
                Timber.tag("AudioManager").e("\u274c \u91cd\u65b0\u521b\u5efa AudioTrack \u540e\u4ecd\u5931\u8d25")
                return
            }
            try {
                recreatedAudioTrack.play()
            } catch (retryError: Exception) {
                Timber.tag("AudioManager").e(retryError, "%s", "\u274c \u91cd\u65b0\u521b\u5efa\u540e\u542f\u52a8 AudioTrack \u4ecd\u5931\u8d25")
                return
            }
            activeTrack = recreatedAudioTrack
        }
        // Set before the loop is launched, so starters still waiting on the mutex skip.
        isPlaying = true
        // A rebuilt or restarted track begins at full volume, so an active duck is applied again
        // here.
        if (isDucking) {
            try {
                activeTrack.setStereoVolume(duckVolume, duckVolume)
            } catch (e: Exception) {
                Timber.tag("AudioManager").w("apply duck volume: ${e.message}")
            }
        }

        val playbackTrack = activeTrack
        // 队列暂时为空时轮询等待，不直接结束播放
        playbackJob = scope.launch(Dispatchers.IO) {
            try {
                // An empty queue does not end playback. The loop sleeps 50 ms and polls again, and
                // leaves only on cancellation, interruption or a failed write.
                while (isActive && !isInterrupted) {
                    // Non-blocking: poll returns null when nothing is queued.
                    val audioChunk = audioQueue.poll()
                    if (audioChunk == null) {
                        delay(50)
                        continue
                    }

                    // The boost changes the chunk in place, so the boosted samples are written and
                    // then passed on as the reference.
                    applyPlaybackGainInPlace(audioChunk)
                    // A blocking write in stream mode. A negative result is an error code and ends
                    // the loop.
                    val bytesWritten = playbackTrack.write(audioChunk, 0, audioChunk.size)
                    if (bytesWritten < 0) {
                        Timber.tag("AudioManager").e("\u274c \u5199\u5165\u97f3\u9891\u6570\u636e\u5931\u8d25: $bytesWritten")
                        scope.launch { delegate?.didEncounterError("播放写入失败") }
                        break
                    }
                    // Uses playbackSampleRate. Nothing is passed on unless a recording is active,
                    // because audioProcessor is null otherwise.
                    providePlaybackReferenceToAEC(audioChunk, sampleRate = playbackSampleRate)
                }

                isPlaying = false
                // After an interruption the leftover queue is cleared and the track is stopped
                // through clearAudioQueue.
                if (isInterrupted) {
                    clearAudioQueue()
                } else if (audioQueue.isEmpty()) {
                    // Once the loop has left with an empty queue, the track is stopped and flushed
                    // and the focus release is scheduled. The route is restored when not recording
                    // and no hold is set.
                    try {
                        playbackTrack.stop()
                        playbackTrack.flush()
                    } catch (e: Exception) {
                        Timber.tag("AudioManager").e(e, "%s", "\u274c \u505c\u6b62 AudioTrack \u5931\u8d25")
                    }
                    scheduleAbandonPlaybackAudioFocus()
                    if (!isRecording) {
                        if (holdRouteUntilShutdown) {
                            Timber.tag("AudioManager").d("\u23f8\ufe0f playback_loop_end: \u8def\u7531\u6301\u6709\u4e2d\uff0c\u8df3\u8fc7 MODE_NORMAL \u6062\u590d")
                        } else {
                            deactivateAudioSession()
                        }
                    }
                    // didFinishPlaying is posted to the main dispatcher.
                    scope.launch { delegate?.didFinishPlaying() }
                }
            } catch (e: CancellationException) {
                // Reached when stopPlaying, handleInterruption or shutdown cancels the job during
                // delay or write. Those callers have already stopped the track.
                isPlaying = false
                Timber.tag("AudioManager").d("\u64ad\u653e\u5faa\u73af\u5df2\u53d6\u6d88\uff08\u6b63\u5e38\u884c\u4e3a\uff09")
            } catch (e: Exception) {
                Timber.tag("AudioManager").e(e, "%s", "\u274c \u64ad\u653e\u5faa\u73af\u5f02\u5e38")
                isPlaying = false
                scope.launch { delegate?.didEncounterError("播放循环失败: ${e.message}") }
            }
        }
    }

    /**
     * 创建简单的 WAV 文件（单声道 16-bit PCM）
     */
    private fun createWAVFile(audioData: ByteArray, sampleRate: Double): ByteArray {
        // Builds a 44-byte RIFF header followed by the data. At 16000 Hz, byteRate is 32000 and
        // blockAlign is 2; with 3200 data bytes the RIFF size field is 3236 and the output is 3244
        // bytes.
        val channels = 1
        val bitsPerSample = 16
        val byteRate = (channels * sampleRate * bitsPerSample / 8).toInt()
        val blockAlign = channels * bitsPerSample / 8
        val dataSize = audioData.size

        val outputStream = ByteArrayOutputStream()

        // RIFF header
        outputStream.write("RIFF".toByteArray())
        // The RIFF size counts everything after this field: 4 bytes of "WAVE", the 24-byte fmt
        // chunk and the 8-byte data header (36), plus the data.
        outputStream.write(intToBytes(36 + dataSize, ByteOrder.LITTLE_ENDIAN))
        outputStream.write("WAVE".toByteArray())

        // fmt chunk
        outputStream.write("fmt ".toByteArray())
        // A 16-byte fmt body and format tag 1 mark uncompressed PCM in the WAV format.
        outputStream.write(intToBytes(16, ByteOrder.LITTLE_ENDIAN))
        outputStream.write(shortToBytes(1.toShort(), ByteOrder.LITTLE_ENDIAN))
        outputStream.write(shortToBytes(channels.toShort(), ByteOrder.LITTLE_ENDIAN))
        outputStream.write(intToBytes(sampleRate.toInt(), ByteOrder.LITTLE_ENDIAN))
        outputStream.write(intToBytes(byteRate, ByteOrder.LITTLE_ENDIAN))
        outputStream.write(shortToBytes(blockAlign.toShort(), ByteOrder.LITTLE_ENDIAN))
        outputStream.write(shortToBytes(bitsPerSample.toShort(), ByteOrder.LITTLE_ENDIAN))

        // data chunk
        outputStream.write("data".toByteArray())
        outputStream.write(intToBytes(dataSize, ByteOrder.LITTLE_ENDIAN))
        outputStream.write(audioData)

        return outputStream.toByteArray()
    }

    /**
     * Writes exactly four bytes in the given order; little-endian is used for every WAV field.
     */
    private fun intToBytes(value: Int, order: ByteOrder): ByteArray {
        val buffer = ByteBuffer.allocate(4).order(order)
        buffer.putInt(value)
        return buffer.array()
    }

    private fun shortToBytes(value: Short, order: ByteOrder): ByteArray {
        val buffer = ByteBuffer.allocate(2).order(order)
        buffer.putShort(value)
        return buffer.array()
    }

    /**
     * 停止播放
     *
     * 只停止播放，不释放 AudioTrack 资源；资源释放由 shutdown() 处理
     */
    fun stopPlaying() {
        Timber.tag("AudioManager").d("\ud83d\uded1 \u5f00\u59cb\u505c\u6b62\u64ad\u653e")

        // 取消播放协程
        playbackJob?.cancel()
        // The job is cancelled before the track is stopped, so the loop cannot write into a
        // flushed track.
        playbackJob = null

        try {
            androidAudioTrack?.stop()
            androidAudioTrack?.flush()
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u505c\u6b62 AudioTrack \u5931\u8d25")
        }

        // 禁用播放轨道
        webrtcPlaybackTrack?.setEnabled(false)

        // 清空队列
        audioQueue.clear()

        // isPlaying is cleared before the release timer is scheduled, so the timer's isPlaying
        // check lets it abandon focus after 1000 ms.
        isPlaying = false
        scheduleAbandonPlaybackAudioFocus()

        // 清空事件ID
        currentEventId = null

        Timber.tag("AudioManager").d("\u2705 \u64ad\u653e\u5df2\u505c\u6b62\uff08\u4fdd\u7559 AudioTrack \u8d44\u6e90\uff09")

        // 未在录音时恢复音频路由（路由持有中则跳过）
        if (!isRecording) {
            if (holdRouteUntilShutdown) {
                Timber.tag("AudioManager").d("\u23f8\ufe0f stopPlaying: \u8def\u7531\u6301\u6709\u4e2d\uff0c\u8df3\u8fc7 MODE_NORMAL \u6062\u590d")
            } else {
                deactivateAudioSession()
            }
        }
    }

    /**
     * 处理打断事件：设置打断标志并停止所有音频播放
     */
    fun handleInterruption() {
        // Same teardown as stopPlaying, except that it sets isInterrupted so later chunks are
        // dropped, and it does not restore the audio route.
        Timber.tag("AudioManager").d("\ud83d\uded1 \u6536\u5230\u6253\u65ad\u4e8b\u4ef6\uff0c\u7acb\u5373\u505c\u6b62\u64ad\u653e")

        // 设置打断标志，阻止后续音频加入队列
        isInterrupted = true

        // 取消播放协程
        playbackJob?.cancel()
        playbackJob = null

        try {
            androidAudioTrack?.stop()
            androidAudioTrack?.flush()
        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u505c\u6b62 AudioTrack \u5931\u8d25")
        }

        // 禁用播放轨道
        webrtcPlaybackTrack?.setEnabled(false)

        // 清空队列
        audioQueue.clear()

        isPlaying = false
        scheduleAbandonPlaybackAudioFocus()

        // 清空事件ID
        currentEventId = null

        Timber.tag("AudioManager").d("\u2705 \u64ad\u653e\u5df2\u505c\u6b62\uff0c\u961f\u5217\u5df2\u6e05\u7a7a")
    }

    /**
     * 重置打断状态
     * 开始新一轮对话时调用
     */
    fun resetInterruptionState() {
        // Clears currentEventId along with the flag, so the next chunk's eventId is adopted as
        // new.
        if (isInterrupted) {
            isInterrupted = false
            currentEventId = null
            Timber.tag("AudioManager").d("\u2705 \u6253\u65ad\u72b6\u6001\u5df2\u91cd\u7f6e")
        }
    }

    /**
     * 将已播放的音频作为参考信号交给 WebRTCAudioProcessor
     *
     * @param audioData 播放的音频数据
     * @param sampleRate 音频采样率
     */
    private fun providePlaybackReferenceToAEC(audioData: ByteArray, sampleRate: Double) {
        // Has no effect while not recording, because audioProcessor is null then.
        audioProcessor?.providePlaybackReference(audioData, sampleRate)
    }

    /**
     * 彻底关闭音频引擎：停止录音与播放，释放所有资源并恢复音频路由
     */
    fun shutdown() {
        Timber.tag("AudioManager").d("\ud83d\uded1 ========== \u5f7b\u5e95\u5173\u95ed\u97f3\u9891\u5f15\u64ce ==========")
        // Cleared directly without changing any track volume. The track is released below in any
        // case.
        isDucking = false
        try {
            // 停止所有活动
            if (isRecording) stopRecording()
            // Each stop runs only when its flag is set. The releases below handle whatever remains
            // either way, since every step is null-safe.
            if (isPlaying) stopPlaying()

            // 先 stop 再 release，并置空引用
            try {
                // Second release pass for a record left in place when stopRecording did not run,
                // for example after a startRecording that failed late.
                audioRecord?.stop()
                audioRecord?.release()
                audioRecord = null
                Timber.tag("AudioManager").d("\u2705 AudioRecord \u5df2\u5f7b\u5e95\u91ca\u653e")
            } catch (e: Exception) { Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e AudioRecord \u5931\u8d25") }

            try {
                agc?.release()
                agc = null
                Timber.tag("AudioManager").d("\u2705 AutomaticGainControl \u5df2\u5f7b\u5e95\u91ca\u653e")
            } catch (e: Exception) { Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e AutomaticGainControl \u5931\u8d25") }

            try { aec?.release(); aec = null } catch (e: Exception) { Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e AEC \u5931\u8d25") }

            try { ns?.release(); ns = null } catch (e: Exception) { Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e NS \u5931\u8d25") }

            // The enhancer is released before its track, and the track reference is cleared so the
            // next playback builds a new one.
            try {
                releasePlaybackLoudnessEnhancer()
                androidAudioTrack?.stop()
                androidAudioTrack?.release()
                androidAudioTrack = null
                Timber.tag("AudioManager").d("\u2705 AudioTrack \u5df2\u5f7b\u5e95\u91ca\u653e")
            } catch (e: Exception) { Timber.tag("AudioManager").e(e, "%s", "\u274c \u91ca\u653e AudioTrack \u5931\u8d25") }

            // The peer connection is closed and disposed, but the factory and audio source are kept. Because
            // virtualPeerConnection is now null, the next startRecording runs initializeWebRTC
            // again and replaces them.
            try {
                audioProcessor = null
                webrtcAudioTrack?.setEnabled(false); webrtcAudioTrack = null
                webrtcPlaybackTrack?.setEnabled(false); webrtcPlaybackTrack = null
                audioRtpSender = null
                virtualPeerConnection?.dispose(); virtualPeerConnection = null
                Timber.tag("AudioManager").d("\u2705 WebRTC \u8d44\u6e90\u5df2\u6e05\u7406")
            } catch (e: Exception) { Timber.tag("AudioManager").e(e, "%s", "\u274c \u6e05\u7406 WebRTC \u8d44\u6e90\u5931\u8d25") }

            // 重置所有标志位
            audioQueue.clear()
            isRecording = false
            isPlaying = false
            isInterrupted = false
            currentEventId = null
            sharedAudioSessionId = 0
            // isPlaying is false by now, so this releases focus after the 1000 ms delay.
            scheduleAbandonPlaybackAudioFocus()

            // 停止所有协程任务
            captureJob?.cancel(); captureJob = null
            playbackJob?.cancel(); playbackJob = null

            // 路由持有中（结束提示音）则延迟恢复路由
            val keepRouteForEndTone = holdRouteUntilShutdown
            // The hold is cleared before scheduling, so later stop calls restore the route
            // normally again.
            holdRouteUntilShutdown = false
            if (keepRouteForEndTone) {
                // Leaves 1000 ms for the end tone before restoring the route. The restore is
                // skipped if recording or playback has started by then.
                scheduleDeactivateAudioSession(1000L, "after_end_tone")
            } else {
                deactivateAudioSession()
            }
            Timber.tag("AudioManager").d("\u2705 \u97f3\u9891\u5f15\u64ce\u5df2\u5f7b\u5e95\u5173\u95ed")

        } catch (e: Exception) {
            Timber.tag("AudioManager").e(e, "%s", "\u274c \u5173\u95ed\u97f3\u9891\u5f15\u64ce\u5931\u8d25")
        }
    }

    /**
     * 结束会话时恢复音频路由：停止蓝牙 SCO，切回 MODE_NORMAL，并按是否有蓝牙输出设置扬声器
     */
    private fun deactivateAudioSession() {
        // Order matters: SCO is stopped synchronously first, then the mode is set to normal, the
        // Bluetooth SCO flag is cleared and, on API 31 and later, the communication device is
        // cleared. The speaker is then switched on only when no Bluetooth output is found.
        try {
            // 先同步停止蓝牙 SCO，再切换 audio mode
            runBlocking(Dispatchers.IO) {
                // Blocks the caller until stopHard returns. Any error from it is swallowed so the
                // mode switch below still runs.
                runCatching { BluetoothScoController.stopHard(context.applicationContext) }
            }
            val am = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
            am.mode = android.media.AudioManager.MODE_NORMAL
            am.setBluetoothScoOn(false)
            // clearCommunicationDevice exists only from API 31, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runCatching { am.clearCommunicationDevice() }
            }
            // 有蓝牙输出时关闭扬声器，否则打开扬声器
            val preferBluetoothOutput = hasBluetoothOutputForMediaRestore(am)
            am.setSpeakerphoneOn(!preferBluetoothOutput)
            Timber.tag("AudioManager").d(
                "\u2705 [\u901a\u8bdd\u6a21\u5f0f] \u4f1a\u8bdd\u7ed3\u675f\u8def\u7531\u6062\u590d: mode=NORMAL preferBluetooth=$preferBluetoothOutput speaker=${am.isSpeakerphoneOn}"
            )
        } catch (e: Exception) {
            Timber.tag("AudioManager").w("\u6062\u590d\u97f3\u9891\u6a21\u5f0f\u5931\u8d25: ${e.message}")
        }
    }

    /** 输出设备列表含蓝牙（SCO/A2DP/BLE）设备，或 A2DP/HEADSET 配置文件已连接，即判定有蓝牙输出。 */
    private fun hasBluetoothOutputForMediaRestore(am: android.media.AudioManager): Boolean {
        // Lists output devices first. Any failure counts as no Bluetooth device found.
        val fromDevices = runCatching {
            am.getDevices(android.media.AudioManager.GET_DEVICES_OUTPUTS).any { dev ->
                dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    dev.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    dev.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    dev.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            }
        }.getOrDefault(false)
        if (fromDevices) return true
        return runCatching {
            // Falls back to profile connection state. runCatching turns a missing-permission
            // exception or a missing adapter into false.
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter != null) {
                val a2dpConnected = adapter.getProfileConnectionState(BluetoothProfile.A2DP) ==
                    BluetoothProfile.STATE_CONNECTED
                val headsetConnected = adapter.getProfileConnectionState(BluetoothProfile.HEADSET) ==
                    BluetoothProfile.STATE_CONNECTED
                a2dpConnected || headsetConnected
            } else {
                false
            }
        }.getOrDefault(false)
    }

    /**
     * Replaces any earlier pending restore, so only the latest delay applies.
     */
    private fun scheduleDeactivateAudioSession(delayMs: Long, reason: String) {
        pendingRouteRestoreJob?.cancel()
        pendingRouteRestoreJob = scope.launch {
            delay(delayMs)
            // 期间已开始新的录音或播放则放弃本次恢复
            if (isRecording || isPlaying) {
                // A session that started during the delay keeps its route. Only a log entry is
                // written.
                Timber.tag("AudioManager").d("⏸️ 延迟恢复取消（recording=$isRecording, playing=$isPlaying): reason=$reason")
            } else {
                deactivateAudioSession()
            }
        }
    }

    // ===== 事件回调 =====

    var delegate: AudioManagerDelegate? = null

    /**
     * Placed after all property declarations; Kotlin runs initializers in textual order, so the
     * fields are set before the WebRTC objects are built. The delegate is still null at this
     * point.
     */
    init {
        initializeWebRTC()
    }

    companion object {
        /**
         * Both delays are 1000 ms: the release delay is how long focus is kept after playback
         * stops, and the start delay is how long startPlaybackLoop waits after gaining focus.
         */
        private const val PLAYBACK_FOCUS_RELEASE_DELAY_MS = 1000L
        private const val PLAYBACK_FOCUS_START_DELAY_MS = 1000L
    }
}
