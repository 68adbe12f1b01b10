/*
 * Stand-in for Agora's RTC engine (io.agora.rtc:full-sdk 4.2.6, io.agora.rtc2.RtcEngine). The served
 * SDK cannot load its native library on this host (Robolectric), so the realtime voice call
 * (RealtimeVoiceSessionManager -> AgoraRtcEngineFacade) would fail at join. Only the members the
 * app calls. There is no Agora network here: joinChannel "joins" the channel the backend issued
 * (any non-blank channel; the token is taken as issued) and reports it to the event handler
 * (connection CONNECTING -> CONNECTED, onJoinChannelSuccess, the audio route). Nothing is sent or
 * received over RTC: no remote user joins and stream messages reach no one (the agent speaks over
 * the control WebSocket). While joined with local audio on, the engine reads the device microphone
 * (AudioRecord) at the recording frame parameters, hands each frame to the registered
 * IAudioFrameObserver (record position; in read-write mode the observer may rewrite it) and reports
 * the level of what it would send through onAudioVolumeIndication (uid 0, the local user).
 * leaveChannel stops the capture; destroy releases the engine. Callbacks come on the engine's own
 * thread, as the SDK's do.
 */
package io.agora.rtc2

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

class RtcEngine private constructor(config: RtcEngineConfig) {
    private val context: Context = config.mContext!!.let { it.applicationContext ?: it }
    private val handler: IRtcEngineEventHandler? = config.mEventHandler
    private val worker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "AgoraRtcStandIn").apply { isDaemon = true } }

    @Volatile private var destroyed = false
    @Volatile private var channel: String? = null
    @Volatile private var localUid = 0
    @Volatile private var token: String? = null
    @Volatile private var localAudioEnabled = true
    @Volatile private var localStreamMuted = false
    @Volatile private var publishMicrophone = true
    @Volatile private var preferredRoute = Constants.AUDIO_ROUTE_DEFAULT
    @Volatile private var observer: IAudioFrameObserver? = null
    @Volatile private var observedPositions = 0
    @Volatile private var recordSampleRate = 48000
    @Volatile private var recordChannels = 1
    @Volatile private var recordMode = Constants.RAW_AUDIO_FRAME_OP_MODE_READ_ONLY
    @Volatile private var recordSamplesPerCall = 960
    @Volatile private var volumeIntervalMs = 0
    @Volatile private var reportVad = false
    private val dataStreams = mutableSetOf<Int>()

    // Touched on the worker thread only.
    private var recorder: AudioRecord? = null
    private var captureTask: ScheduledFuture<*>? = null
    private var volumeTask: ScheduledFuture<*>? = null
    private var loudestRms = 0.0

    fun setClientRole(role: Int): Int = result()

    fun setAudioProfile(profile: Int): Int = result()

    fun setParameters(parameters: String?): Int = result()

    fun setAINSMode(enabled: Boolean, mode: Int): Int = result()

    fun adjustRecordingSignalVolume(volume: Int): Int = if (volume in 0..400) result() else -Constants.ERR_INVALID_ARGUMENT

    // Nothing is played: the playback gains are accepted and have nothing to act on.
    fun adjustPlaybackSignalVolume(volume: Int): Int = if (volume in 0..400) result() else -Constants.ERR_INVALID_ARGUMENT

    fun adjustUserPlaybackSignalVolume(uid: Int, volume: Int): Int = if (volume in 0..100) result() else -Constants.ERR_INVALID_ARGUMENT

    fun muteRemoteAudioStream(uid: Int, muted: Boolean): Int = result()

    fun muteAllRemoteAudioStreams(muted: Boolean): Int = result()

    fun setRecordingAudioFrameParameters(sampleRate: Int, channel: Int, mode: Int, samplesPerCall: Int): Int {
        if (sampleRate <= 0 || channel !in 1..2 || samplesPerCall <= 0) return -Constants.ERR_INVALID_ARGUMENT
        recordSampleRate = sampleRate
        recordChannels = channel
        recordMode = mode
        recordSamplesPerCall = samplesPerCall
        return result()
    }

    fun setPlaybackAudioFrameParameters(sampleRate: Int, channel: Int, mode: Int, samplesPerCall: Int): Int = result()

    fun setPlaybackAudioFrameBeforeMixingParameters(sampleRate: Int, channel: Int): Int = result()

    fun registerAudioFrameObserver(observer: IAudioFrameObserver?): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        observedPositions = observer?.getObservedAudioFramePosition() ?: 0
        this.observer = observer
        return Constants.ERR_OK
    }

    @Synchronized
    fun createDataStream(reliable: Boolean, ordered: Boolean): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        val id = dataStreams.size + 1
        dataStreams += id
        return id
    }

    @Synchronized
    fun sendStreamMessage(streamId: Int, message: ByteArray?): Int = when {
        destroyed -> -Constants.ERR_NOT_INITIALIZED
        channel == null -> -Constants.ERR_NOT_IN_CHANNEL
        streamId !in dataStreams || message == null -> -Constants.ERR_INVALID_ARGUMENT
        else -> Constants.ERR_OK
    }

    fun joinChannel(token: String?, channelId: String?, uid: Int, options: ChannelMediaOptions?): Int {
        synchronized(this) {
            if (destroyed) return -Constants.ERR_NOT_INITIALIZED
            if (channelId.isNullOrBlank()) return -Constants.ERR_INVALID_ARGUMENT
            if (channel != null) return -Constants.ERR_JOIN_CHANNEL_REJECTED
            channel = channelId
            this.token = token
            // Uid 0 asks the SDK to assign one.
            localUid = if (uid != 0) uid else (1..Int.MAX_VALUE).random()
            options?.publishMicrophoneTrack?.let { publishMicrophone = it }
        }
        val started = SystemClock.elapsedRealtime()
        post {
            handler?.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, Constants.CONNECTION_CHANGED_CONNECTING)
            handler?.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS)
            handler?.onJoinChannelSuccess(channelId, localUid, (SystemClock.elapsedRealtime() - started).toInt())
            handler?.onAudioRouteChanged(currentRoute())
            updateCapture()
        }
        return Constants.ERR_OK
    }

    fun leaveChannel(): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        synchronized(this) { channel ?: return Constants.ERR_OK; channel = null }
        post {
            updateCapture()
            handler?.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL)
        }
        return Constants.ERR_OK
    }

    fun renewToken(token: String?): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        if (token.isNullOrBlank()) return -Constants.ERR_INVALID_ARGUMENT
        this.token = token
        return Constants.ERR_OK
    }

    fun updateChannelMediaOptions(options: ChannelMediaOptions?): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        options?.publishMicrophoneTrack?.let { publishMicrophone = it }
        return Constants.ERR_OK
    }

    /** Capture runs while joined and local audio is on; muting or unpublishing only stops sending. */
    fun enableLocalAudio(enabled: Boolean): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        localAudioEnabled = enabled
        post { updateCapture() }
        return Constants.ERR_OK
    }

    fun muteLocalAudioStream(muted: Boolean): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        localStreamMuted = muted
        return Constants.ERR_OK
    }

    /** interval <= 0 turns the reports off; smooth is not modelled. */
    fun enableAudioVolumeIndication(interval: Int, smooth: Int, reportVad: Boolean): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        volumeIntervalMs = interval
        this.reportVad = reportVad
        post { scheduleVolumeReports() }
        return Constants.ERR_OK
    }

    /** Bluetooth is only granted while the device lists a Bluetooth SCO output; else ERR_NOT_READY. */
    fun setRouteInCommunicationMode(route: Int): Int {
        if (destroyed) return -Constants.ERR_NOT_INITIALIZED
        if (route == Constants.AUDIO_ROUTE_HEADSETBLUETOOTH && !hasOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
            return -Constants.ERR_NOT_READY
        }
        preferredRoute = route
        if (channel != null) post { handler?.onAudioRouteChanged(currentRoute()) }
        return Constants.ERR_OK
    }

    private fun result(): Int = if (destroyed) -Constants.ERR_NOT_INITIALIZED else Constants.ERR_OK

    private fun hasOutput(type: Int): Boolean =
        context.getSystemService(AudioManager::class.java)
            ?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .orEmpty()
            .any { it.type == type }

    // Bluetooth first (unless another route was asked for), then a wired headset; a live-broadcasting
    // channel otherwise plays on the speakerphone.
    private fun currentRoute(): Int = when {
        (preferredRoute == Constants.AUDIO_ROUTE_DEFAULT || preferredRoute == Constants.AUDIO_ROUTE_HEADSETBLUETOOTH) &&
            hasOutput(AudioDeviceInfo.TYPE_BLUETOOTH_SCO) -> Constants.AUDIO_ROUTE_HEADSETBLUETOOTH
        hasOutput(AudioDeviceInfo.TYPE_WIRED_HEADSET) -> Constants.AUDIO_ROUTE_HEADSET
        preferredRoute == Constants.AUDIO_ROUTE_EARPIECE -> Constants.AUDIO_ROUTE_EARPIECE
        else -> Constants.AUDIO_ROUTE_SPEAKERPHONE
    }

    private fun post(block: () -> Unit) {
        if (destroyed) return
        runCatching {
            worker.execute {
                if (destroyed) return@execute
                try {
                    block()
                } catch (t: Throwable) {
                    Log.w(TAG, "callback failed", t)
                }
            }
        }
    }

    private fun updateCapture() {
        val wanted = !destroyed && channel != null && localAudioEnabled
        if (wanted && recorder == null) startCapture() else if (!wanted && recorder != null) stopCapture()
        scheduleVolumeReports()
    }

    private fun startCapture() {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            handler?.onLocalAudioStateChanged(
                Constants.LOCAL_AUDIO_STREAM_STATE_FAILED,
                Constants.LOCAL_AUDIO_STREAM_ERROR_DEVICE_NO_PERMISSION,
            )
            return
        }
        val rate = recordSampleRate
        val channels = recordChannels
        val mask = if (channels == 2) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
        val frameBytes = recordSamplesPerCall * channels * 2
        val minBuffer = AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT)
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, mask, AudioFormat.ENCODING_PCM_16BIT,
                max(minBuffer, frameBytes * 4),
            )
        }.getOrNull()
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            handler?.onLocalAudioStateChanged(
                Constants.LOCAL_AUDIO_STREAM_STATE_FAILED,
                Constants.LOCAL_AUDIO_STREAM_ERROR_CAPTURE_FAILURE,
            )
            return
        }
        record.startRecording()
        recorder = record
        handler?.onLocalAudioStateChanged(Constants.LOCAL_AUDIO_STREAM_STATE_RECORDING, Constants.LOCAL_AUDIO_STREAM_ERROR_OK)
        val periodMs = max(1L, recordSamplesPerCall * 1000L / rate)
        captureTask = worker.scheduleAtFixedRate(
            { captureFrame(record, rate, channels, frameBytes) },
            periodMs, periodMs, TimeUnit.MILLISECONDS,
        )
    }

    private fun stopCapture() {
        captureTask?.cancel(false)
        captureTask = null
        recorder?.let { record ->
            runCatching { record.stop() }
            record.release()
            if (!destroyed) {
                handler?.onLocalAudioStateChanged(Constants.LOCAL_AUDIO_STREAM_STATE_STOPPED, Constants.LOCAL_AUDIO_STREAM_ERROR_OK)
            }
        }
        recorder = null
        loudestRms = 0.0
    }

    /** One record frame: read the microphone, let the observer see (or rewrite) it, measure what is sent. */
    private fun captureFrame(record: AudioRecord, rate: Int, channels: Int, frameBytes: Int) {
        if (destroyed || recorder !== record) return
        val pcm = ByteArray(frameBytes)
        val read = record.read(pcm, 0, frameBytes, AudioRecord.READ_NON_BLOCKING)
        if (read <= 0) return
        val frame = ByteBuffer.allocateDirect(read).order(ByteOrder.LITTLE_ENDIAN)
        frame.put(pcm, 0, read)
        frame.flip()
        val samples = read / (2 * channels)
        val obs = observer
        if (obs != null && observedPositions and Constants.POSITION_RECORD != 0) {
            // A read-only observer gets a copy, so what it does never reaches the sent frame.
            val seen = if (recordMode == Constants.RAW_AUDIO_FRAME_OP_MODE_READ_WRITE) frame else {
                ByteBuffer.allocateDirect(read).order(ByteOrder.LITTLE_ENDIAN).also { it.put(frame.duplicate()); it.flip() }
            }
            runCatching {
                obs.onRecordAudioFrame(channel, 0, samples, 2, channels, rate, seen, SystemClock.elapsedRealtime(), 0)
            }.onFailure { Log.w(TAG, "onRecordAudioFrame failed", it) }
        }
        val sent = localAudioEnabled && !localStreamMuted && publishMicrophone
        if (sent) loudestRms = max(loudestRms, rms(frame, samples * channels))
    }

    private fun rms(frame: ByteBuffer, count: Int): Double {
        if (count <= 0) return 0.0
        var sum = 0.0
        for (i in 0 until count) {
            val s = frame.getShort(i * 2).toDouble()
            sum += s * s
        }
        return sqrt(sum / count)
    }

    private fun scheduleVolumeReports() {
        volumeTask?.cancel(false)
        volumeTask = null
        val interval = volumeIntervalMs
        if (interval <= 0 || channel == null || destroyed) return
        volumeTask = worker.scheduleAtFixedRate({ reportVolume() }, interval.toLong(), interval.toLong(), TimeUnit.MILLISECONDS)
    }

    // Volume 0-255 on a -60..0 dBFS scale of the loudest frame since the last report; voice when the
    // frame's RMS reaches 100 (16-bit units).
    private fun reportVolume() {
        if (destroyed || channel == null) return
        val rmsValue = loudestRms
        loudestRms = 0.0
        val dbfs = if (rmsValue > 0.0) 20 * log10(rmsValue / 32767.0) else -60.0
        val volume = (((dbfs + 60.0) / 60.0) * 255).toInt().coerceIn(0, 255)
        val info = IRtcEngineEventHandler.AudioVolumeInfo().apply {
            uid = 0
            this.volume = volume
            vad = if (reportVad && rmsValue >= 100.0) 1 else 0
        }
        handler?.onAudioVolumeIndication(arrayOf(info), volume)
    }

    private fun release() {
        if (destroyed) return
        destroyed = true
        channel = null
        runCatching { worker.execute { stopCapture(); volumeTask?.cancel(false) } }
        worker.shutdown()
        runCatching { worker.awaitTermination(1, TimeUnit.SECONDS) }
    }

    companion object {
        private const val TAG = "AgoraRtcStandIn"
        private var instance: RtcEngine? = null

        /** One engine per process, as in the SDK: a new create releases the previous engine. */
        @JvmStatic
        @Synchronized
        fun create(config: RtcEngineConfig): RtcEngine {
            requireNotNull(config.mContext) { "RtcEngineConfig.mContext is null" }
            require(!config.mAppId.isNullOrBlank()) { "RtcEngineConfig.mAppId is empty" }
            instance?.release()
            return RtcEngine(config).also { instance = it }
        }

        @JvmStatic
        @Synchronized
        fun destroy() {
            instance?.release()
            instance = null
        }

        @JvmStatic
        fun getSdkVersion(): String = "4.2.6 (stand-in)"
    }
}
