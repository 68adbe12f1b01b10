/*
 * Captures 16 kHz mono PCM from the microphone and sends it over a translation WebSocket as one of
 * two streams. The stream is chosen per frame from the route triple set by setRoute. connect opens
 * one of two transports: a resumable session client that owns its own socket and per-stream
 * uplinks, or a plain OkHttp socket. On the plain socket, frames go through lazily negotiated
 * uplink clients or, once any negotiation fails, through JSON frames carrying Base64 audio.
 * Volatile flags, connection and capture generation counters, and a Bluetooth SCO lease flag are
 * shared between the capture coroutine, OkHttp callback threads and callers. The expected call
 * order is connect, then startCaptureIfNeeded once connected, then stopCapture and disconnect.
 */
package com.example.dymestyandroid.ui

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import com.example.dymestyandroid.RennorioApplication
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.audio.BluetoothScoController
import com.example.dymestyandroid.audio.SystemAudioRouteSteward
import com.example.dymestyandroid.diag.TranslationAlignLog
import com.example.dymestyandroid.network.NetworkMonitor
import com.example.dymestyandroid.network.audio.AudioUplinkClient
import com.example.dymestyandroid.network.audio.AudioUplinkCodec
import com.example.dymestyandroid.network.audio.AudioUplinkMessages
import com.example.dymestyandroid.network.audio.ConcentusOpusEncoderAdapter
import com.example.dymestyandroid.network.audio.RealtimeTranslationFeatures
import com.example.dymestyandroid.network.audio.session.ResumableTranslationClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import timber.log.Timber
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 麦采集 + WebSocket 音频流发送器。
 *
 * MicStreamer 负责：
 * 1. 管理 WebSocket 连接（connect/disconnect）
 * 2. 从 AudioRecord 采集 PCM 数据
 * 3. 将 PCM 通过 uplink（或 legacy Base64 帧）经 WebSocket 发送
 */

class MicStreamer(
    private val wsBaseUrl: String,
    internal val scope: CoroutineScope,
    internal val onTextMain: (String) -> Unit,
    internal val onBinaryMain: (ByteString) -> Unit = {},
    internal val onWsStateMain: (Boolean) -> Unit = {},
    internal val onListeningMain: (Boolean) -> Unit = {}
) {
    // Built on first use. A read timeout of 0 disables the read deadline so a quiet streaming
    // socket is not dropped, and the 5 s ping interval keeps the connection alive and lets OkHttp
    // fail the socket when pongs stop arriving.
    internal val client by lazy {
        OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)   // 流式推荐：保持长连接
            .pingInterval(5, TimeUnit.SECONDS)
            .build()
    }

    // Only the plain-socket path of connect assigns this. Close, failure, disconnect and the
    // resumable reconnecting states null it, and both the connect guard and the capture
    // precondition read it.
    internal var socket: WebSocket? = null
    // Assigned before the token check, so it keeps the latest uid even when connect then returns
    // early for an empty token.
    var currentUid: String = "0"
        private set
    /** 每次 [connect] 递增，用于区分连接代次。 */
    internal val connectionGeneration = AtomicLong(0)
    // Set when any stream fails negotiation in ensureUplink, which turns off both the uplink path
    // and the resumable session until the next connect clears it.
    private val forceLegacyUplink = AtomicBoolean(false)
    // Uplink clients for streams 1 and 2. In resumable mode they mirror resumable.uplink(n).
    // pendingAudioMs, routeAudioStatus and the codec aggregation all read these two slots.
    private val uplink1 = AtomicReference<AudioUplinkClient?>(null)
    private val uplink2 = AtomicReference<AudioUplinkClient?>(null)
    // While non-null, connect refuses to start another connection, and the capture loop sends
    // through this session instead of the plain socket.
    private val resumableRef = AtomicReference<ResumableTranslationClient?>(null)
    // Lock object used only in ensureUplink, so two callers cannot both create a client for the
    // same stream index.
    private val uplinkStartMutex = Any()
    /** 聚合各 uplink 是否走 PCM 传输；无 uplink 时为 null。 */
    internal val _isPcmTransport = kotlinx.coroutines.flow.MutableStateFlow<Boolean?>(null)
    // Collector job for the combined codec flows. rebindCodecAggregation replaces it whenever the
    // set of uplinks changes.
    private var codecAggJob: kotlinx.coroutines.Job? = null
    // Read-only view for observers. It is null when no uplink exists, true when any stream sends
    // raw PCM, and false otherwise.
    val isPcmTransportState: kotlinx.coroutines.flow.StateFlow<Boolean?> =
        _isPcmTransport.asStateFlow()
    /** 每帧发送后回调帧字节数，供上行码率估算。 */
    var onAudioFrameProduced: ((Int) -> Unit)? = null

    /** socket 建立后回调 connectionGeneration。 */
    var onConnectionOpened: ((Long) -> Unit)? = null

    /** 发送被拒时回调 (connectionGeneration, intentionalDisconnect, reason)。 */
    var onSendRejected: ((Long, Boolean, String) -> Unit)? = null

    /** ResumableSession 状态，Activity 可观察 */
    var onResumableState: ((ResumableTranslationClient.State) -> Unit)? = null

    /** 提供当前排队音频时长（ms），用于网络状态上报 */
    var queuedAudioMsProvider: (() -> Double)? = null

    // Read once per sent frame and passed to updateNetwork. It is treated as 0.0 when unset.
    var effectiveUploadKbpsProvider: (() -> Double)? = null
    // disconnect sets this before tearing down. onClosed and onFailure read and clear it to decide
    // whether onWsUnexpectedDisconnectMain fires, and every send-rejection callback forwards it.
    @Volatile internal var intentionalDisconnect = false
    // When true, the plain-socket capture path drops frames while recording continues, and
    // startCaptureIfNeeded may start even without a usable connection.
    @Volatile private var audioSendBlocked = false

    // Shared with stopCapture. Writes happen under this object's monitor so releaseRecorderIfOwned
    // can compare identities consistently.
    private var audioRecord: AudioRecord? = null
    // Drives the capture loop. stopCapture clears it, and the capture job clears it only while its
    // generation is still current.
    @Volatile private var capturing = false
    private var captureJob: kotlinx.coroutines.Job? = null
    /**
     * 采集生命周期代数，用于丢弃被取消后仍返回的 [isActive] 竞态。
     * 每次 [startCaptureIfNeeded] 递增；[stopCapture] 也递增。
     */
    private val captureGeneration = AtomicInteger(0)
    // Set by onOpen or the resumable READY state. isConnected also reports true during resumable
    // reconnect or replay even when this is false.
    @Volatile internal var connected = false

    // True from connect until the socket opens, fails or closes, or the resumable client reaches
    // READY or FAILED. connect refuses to run while it is set.
    @Volatile internal var connecting = false
    // The stream ready flags are reset on open, close, failure and disconnect, and set only by the
    // resumable capture path after a push for that stream.
    @Volatile internal var stream1Ready = false
    @Volatile internal var stream2Ready = false
    // Runs only on the plain-socket path, started by onOpen and cancelled by stopHeartbeat.
    private var heartbeatJob: kotlinx.coroutines.Job? = null

    // 路由状态：线程安全的可见字段（同步事件后赋值）
    @Volatile private var currentBusKey: String = ""
    // The language fields are written only by setRoute and read as one snapshot through route.
    @Volatile private var currentSourceLang: String = ""
    @Volatile private var currentTargetLang: String = ""

    // Synchronized like setRoute, so a reader never sees busKey from one call paired with
    // languages from another.
    val route: Triple<String, String, String>
        @Synchronized get() = Triple(currentBusKey, currentSourceLang, currentTargetLang)

    val isCapturing: Boolean get() = capturing
    val isConnecting: Boolean get() = connecting
    
    /**
     * 检测是否有可用的蓝牙输入设备（麦克风）。
     * 用于判断是否应该使用蓝牙麦克风，而不是内置麦克风。
     */
    private fun hasBluetoothMicInput(context: Context): Boolean {
        // Uses the same type codes as selectBluetoothAudioInput, so the prewarm and capture
        // decisions agree.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        // Checks only the devices present at this moment, so a headset paired later is seen on the
        // next call.
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)
        // any returns false for an empty array, so with no inputs at all prewarming is skipped.
        return inputs.any { d ->
            // 视为蓝牙麦克风的设备类型：SCO
            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
    }
    
    /** lease 是否归属本会话（[acquire]→[release] 须配平；失败/异常必须释放）。 */
    @Volatile
    private var scoLeaseHeld = false

    // Idempotent: the flag guarantees at most one steward acquire per matching release, which
    // keeps the steward's acquire/release pairs balanced across the prewarm, capture and cleanup
    // paths.
    private fun acquireScoLeaseIfNeeded() {
        if (!scoLeaseHeld) {
            SystemAudioRouteSteward.acquire(SystemAudioRouteSteward.Reason.DualScreen)
            scoLeaseHeld = true
        }
    }

    // Does nothing when no lease is held, which lets every cleanup path call it unconditionally
    // without double-releasing.
    internal fun releaseScoLeaseIfHeld() {
        if (scoLeaseHeld) {
            SystemAudioRouteSteward.release(SystemAudioRouteSteward.Reason.DualScreen)
            scoLeaseHeld = false
        }
    }

    // Returns true only when one of the same type codes is present and SCO reports ready. On
    // true the lease stays held.
    private suspend fun selectBluetoothAudioInput(context: Context): Boolean {
        // Runs on the capture IO coroutine, and the SCO wait below suspends it.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        val inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS)

        // With no input devices the caller records from MediaRecorder.AudioSource.MIC without
        // touching SCO.
        if (inputs.isEmpty()) {
            Timber.tag("Audio").w("无可用音频输入设备")
            return false
        }

        // These labels feed only the log line. Selection below uses the SCO type constant alone.
        inputs.forEach { d ->
            val type = when (d.type) {
                5 -> "蓝牙头戴式耳机（带麦）"
                6 -> "蓝牙车机（带麦）"
                11 -> "蓝牙A2DP设备"
                7 -> "蓝牙设备（Acme Headset）"
                1 -> "内置麦克风"
                else -> "其他设备（类型：${d.type}）"
            }
            Timber.tag("Audio").i("🔍 可用输入设备：${d.productName}（类型：$type）")
        }

        // 优先查找蓝牙输入设备
        val preferred = inputs.firstOrNull { d ->
            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }

        // Without an SCO input, no lease is taken and capture uses the default microphone.
        if (preferred == null) {
            Timber.tag("Audio").w("未找到带麦克风的蓝牙设备，fallback到默认麦克风")
            return false
        }

        // The lease is acquired before SCO is started, so the steward already counts this session
        // while it waits for readiness. A not-ready result releases it again.
        return try {
            acquireScoLeaseIfNeeded()
            val ready = BluetoothScoController.startAndAwaitReady(context)
            if (!ready) {
                releaseScoLeaseIfHeld()
                false
            } else {
                Timber.tag("Audio").i("✅ 成功选中蓝牙设备：${preferred.productName}，SCO 已就绪")
                true
            }
        } catch (ce: CancellationException) {
            runCatching {
                releaseScoLeaseIfHeld()
                BluetoothScoController.stopHard(context.applicationContext)
            }
            throw ce
        } catch (e: Exception) {
            releaseScoLeaseIfHeld()
            Timber.tag("Audio").e(e, "启用蓝牙SCO失败：${e.message}")
            false
        }
    }

    /** 异常/停止路径：必须在 [NonCancellable] 下执行，避免 [scope] 取消后跳过 SCO release。 */
    private suspend fun releaseDualScreenSco(context: Context, hard: Boolean = false) {
        // NonCancellable lets this cleanup finish even when called from an already-cancelled
        // capture job. Otherwise the SCO stop could be skipped.
        withContext(NonCancellable) {
            try {
                // A warm hold from prewarming is dropped first, then the link is stopped hard.
                if (BluetoothScoController.isWarm()) {
                    BluetoothScoController.releaseWarm(context)
                }
                BluetoothScoController.stopHard(context)
                Timber.tag("Audio").i("✅ 已清理蓝牙 SCO")
            } catch (_: CancellationException) {
                // 协程可能已取消，仍同步清理底层通路
                BluetoothScoController.stopHard(context)
                Timber.tag("Audio").i("✅ 已清理蓝牙 SCO（协程取消后兜底）")
            } catch (e: Exception) {
                Timber.tag("Audio").w("清理蓝牙 SCO 失败: ${e.message}")
                try {
                    BluetoothScoController.stopHard(context)
                } catch (_: Exception) {
                }
            } finally {
                // Runs on every branch, so the steward lease always ends up released after this
                // cleanup.
                releaseScoLeaseIfHeld()
            }
        }
    }

    /**
     * App 退出双屏 / Activity 销毁时调用：释放 lease，并在 IO 上硬关闭蓝牙 SCO。
     */
    fun hardReleaseSco(context: Context) {
        // The lease flag is cleared on the caller's thread, so it does not depend on the launched
        // IO job ever running.
        releaseScoLeaseIfHeld()
        scope.launch(Dispatchers.IO) {
            try {
                if (BluetoothScoController.isWarm()) {
                    BluetoothScoController.releaseWarm(context)
                }
                BluetoothScoController.stopHard(context)
            } catch (e: Exception) {
                Timber.tag("Audio").w("hardReleaseSco: ${e.message}")
                try {
                    BluetoothScoController.stopHard(context)
                } catch (_: Exception) {
                }
            }
        }
    }

    /** 双屏启动前预热蓝牙 SCO。 */
    fun prewarmBluetoothSco(context: Context) {
        // A cheap synchronous check, so no coroutine is launched when no SCO input exists.
        if (!hasBluetoothMicInput(context)) {
            Timber.tag("Audio").d("预热SCO跳过：无蓝牙输入设备")
            return
        }
        scope.launch(Dispatchers.IO) {
            try {
                acquireScoLeaseIfNeeded()
                // On success the lease stays held and only the warm state is released. A later
                // capture then finds the lease already held and acquireScoLeaseIfNeeded does
                // nothing.
                val ok = BluetoothScoController.startAndAwaitReady(context)
                if (ok) {
                    BluetoothScoController.releaseWarm(context.applicationContext)
                    Timber.tag("Audio").i("✅ DualScreen SCO 预热完成")
                } else {
                    releaseScoLeaseIfHeld()
                    Timber.tag("Audio").w("DualScreen SCO 预热失败")
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the launched job completes as cancelled.
                throw ce
            } catch (e: Exception) {
                releaseScoLeaseIfHeld()
                Timber.tag("Audio").w("DualScreen SCO 预热异常: ${e.message}")
            }
        }
    }

    // 供外部在同步事件后调用
    @Synchronized
    fun setRoute(busKey: String, sourceLang: String, targetLang: String) {
        // The capture loop re-reads route for every 100 ms frame, so a new busKey switches the
        // target stream from the next frame on.
        val oldBusKey = currentBusKey
        val oldSourceLang = currentSourceLang
        val oldTargetLang = currentTargetLang
        currentBusKey = busKey
        currentSourceLang = sourceLang
        currentTargetLang = targetLang
        Timber.tag("MicStreamer").d("🔄 setRoute: busKey=$busKey (旧: $oldBusKey), sourceLang=$sourceLang (旧: $oldSourceLang), targetLang=$targetLang (旧: $oldTargetLang)")
    }

    @Synchronized
    fun setAudioSendBlocked(blocked: Boolean) {
        // Same value means no change and no log line.
        if (audioSendBlocked == blocked) return
        audioSendBlocked = blocked
        Timber.tag("MicStreamer").i("audioSendBlocked=$blocked")
    }

    fun queueSize(): Long {
        // This is OkHttp's count of bytes still queued for sending. It is 0 in resumable mode,
        // where this socket field is not assigned.
        socket?.let { return it.queueSize() }
        return 0
    }

    // Returns the larger backlog of the two streams, or null when neither uplink exists.
    fun pendingAudioMs(): Double? =
        listOfNotNull(uplink1.get(), uplink2.get())
            .maxOfOrNull { it.pendingAudioMs() }

    fun connectionGeneration(): Long = connectionGeneration.get()

    private val useAudioUplinkV2: Boolean
        get() = !forceLegacyUplink.get()

    // Both a feature switch and the absence of a forced legacy fallback are required. A
    // negotiation failure in the same connection therefore also stops a resumable session from
    // being chosen on reconnect.
    private val useResumableSession: Boolean
        get() = RealtimeTranslationFeatures.resumableSessionEnabled() && !forceLegacyUplink.get()

    // Cancels the previous collector and combines the current uplinks' codec flows. For example,
    // stream 1 on OPUS and stream 2 on PCM gives true. With no uplinks the state becomes null and
    // no collector is launched.
    private fun rebindCodecAggregation() {
        codecAggJob?.cancel()
        val ups = listOfNotNull(uplink1.get(), uplink2.get())
        if (ups.isEmpty()) {
            _isPcmTransport.value = null
            return
        }
        codecAggJob = scope.launch {
            // pcm 优先（任一流 pcmOnly → 聚合 pcm=true）
            kotlinx.coroutines.flow.combine(ups.map { it.codecState }) { a ->
                a.any { it == AudioUplinkCodec.PCM }
            }.collect(RebindCollector(this@MicStreamer))
        }
    }

    // Detaches each reference atomically before disposing it, then republishes the codec state,
    // which becomes null once both slots are empty.
    private fun disposeUplinks() {
        resumableRef.getAndSet(null)?.dispose()
        uplink1.getAndSet(null)?.dispose()
        uplink2.getAndSet(null)?.dispose()
        rebindCodecAggregation()
    }

    /** 返回 true 表示已作为 audio_status 消费 */
    private fun routeAudioStatus(raw: String): Boolean {
        // Returns false for anything that is not an audio status message, so the caller forwards
        // it to onTextMain.
        val parsed = AudioUplinkMessages.parseAudioStatus(raw) ?: return false
        val (_, status) = parsed
        val target = status.streamIndex
        val ups = listOfNotNull(uplink1.get(), uplink2.get())
        // With no uplinks the status is not consumed and reaches the UI callback instead.
        if (ups.isEmpty()) return false
        // Index 1 goes to uplink1 and any other non-null index goes to uplink2. A missing target
        // uplink means the message is dropped but still reported as consumed.
        if (target != null) {
            (if (target == 1) uplink1 else uplink2).get()?.onTextMessage(raw)
        } else {
            ups.forEach { it.onTextMessage(raw) }
        }
        return true
    }

    // Returns the existing client for the stream, creates and negotiates one, or returns null so
    // the caller sends a legacy frame. The client is created inside the lock and started outside
    // it, because start suspends.
    private suspend fun ensureUplink(
        webSocket: WebSocket,
        streamIndex: Int,
        sourceLang: String,
        targetLang: String,
    ): AudioUplinkClient? {
        if (!useAudioUplinkV2) return null
        val ref = if (streamIndex == 1) uplink1 else uplink2
        // Fast path, no lock, for the common case of an already negotiated stream.
        ref.get()?.let { return it }
        // 仅此处临界区：勿在临界区内 suspend
        val client: AudioUplinkClient? = synchronized(uplinkStartMutex) {
            // Another caller created the client first. Returning null here makes the code below
            // hand back that winner's client.
            if (ref.get() != null) return@synchronized null
            // Captured at creation so later rejections are reported with the connection generation
            // this client belongs to, even after a reconnect.
            val gen = connectionGeneration.get()
            val newClient = AudioUplinkClient(
                ws = webSocket,
                scope = scope,
                options = AudioUplinkClient.Options(
                    businessAction = "multi_translate",
                    streamIndex = streamIndex,
                    lang = sourceLang,
                    sourceLang = sourceLang,
                    targetLang = targetLang.ifBlank { "en-US" },
                    createOpusEncoder = ConcentusOpusEncoderAdapter.factory,
                    automatic = false,
                    onError = { err ->
                        Timber.tag("MicStreamer").e(err, "AudioUplink stream=$streamIndex error")
                    },
                    onFrameEnqueued = { size -> onAudioFrameProduced?.invoke(size) },
                    onSendRejected = { reason -> onSendRejected?.invoke(gen, intentionalDisconnect, reason) },
                    connectionGeneration = gen,
                ),
            )
            ref.set(newClient)
            newClient
        }
        // A client that lost the race may not have finished start yet when the caller gets it.
        if (client == null) return ref.get()
        return try {
            client.start()
            Timber.tag("MicStreamer").i("AudioUplink v2 negotiated stream=$streamIndex")
            // Republishes the aggregated codec state now that a new uplink's codec flow exists.
            rebindCodecAggregation()
            client
        } catch (e: Exception) {
            Timber.tag("MicStreamer").e(e, "AudioUplink negotiate failed stream=$streamIndex → legacy")
            // compareAndSet only clears the slot if it still holds this client, leaving any
            // replacement in place.
            ref.compareAndSet(client, null)
            client.dispose()
            // 任一流协商失败：双流统一 legacy
            forceLegacyUplink.set(true)
            disposeUplinks()
            null
        }
    }

    // Opens a resumable session or a plain WebSocket for uid. It is a no-op while any connection
    // exists or is in progress, and it never retries by itself.
    fun connect(uid: String, context: Context) {
        if (connected || connecting || socket != null || resumableRef.get() != null) {
            Timber.tag("MicStreamer").d("连接已存在，跳过连接")
            return
        }
        // Clears leftovers from an earlier connection: the intentional flag, the forced-legacy
        // fallback and any stale uplinks.
        intentionalDisconnect = false
        forceLegacyUplink.set(false)
        disposeUplinks()
        currentUid = uid
        connecting = true
        // Incremented before the token check, so even an aborted attempt invalidates callbacks
        // still pending from the previous socket.
        val connectGen = connectionGeneration.incrementAndGet()
        val token = TokenManager.getToken().orEmpty()
        // An empty token ends the attempt without calling onWsStateMain.
        if (token.isEmpty()) {
            Timber.tag("MicStreamer").e("❌ Token 为空，无法建立 WebSocket 连接")
            connecting = false
            return
        }

        if (useResumableSession) {
            scope.launch(Dispatchers.IO) {
                // The holder lets the connect lambda and onState reach the client, which only
                // exists after this constructor call.
                val holder = AtomicReference<ResumableTranslationClient?>(null)
                holder.set(ResumableTranslationClient(scope, ResumableTranslationClient.Options(
                    connect = { abort ->
                        SocketOpener(token, this@MicStreamer, holder, uid, "&capabilities=translation_update", connectGen)(abort)
                    },
                    streams = emptyList(),
                    businessAction = "multi_translate",
                    createOpusEncoder = ConcentusOpusEncoderAdapter.factory,
                    automaticCodec = false,
                    onEvent = { msg ->
                        if (routeAudioStatus(msg)) return@Options
                        scope.launch(Dispatchers.Main) { onTextMain(msg) }
                    },
                    onState = { st ->
                        Timber.tag("MicStreamer").i("resumable_state=$st")
                        onResumableState?.invoke(st)
                        when (st) {
                            // READY publishes the session's per-stream uplinks into uplink1 and
                            // uplink2 so codec aggregation, pendingAudioMs and routeAudioStatus
                            // see them.
                            ResumableTranslationClient.State.READY -> {
                                connected = true
                                connecting = false
                                uplink1.set(holder.get()?.uplink(1))
                                uplink2.set(holder.get()?.uplink(2))
                                rebindCodecAggregation()
                                scope.launch(Dispatchers.Main) { onWsStateMain(true) }
                            }
                            // Leaves connecting unchanged and keeps resumableRef, so isConnected
                            // still reports true and capture keeps pushing into the session while
                            // it reconnects.
                            ResumableTranslationClient.State.RECONNECTING,
                            ResumableTranslationClient.State.REPLAYING -> {
                                connected = false
                                socket = null
                                scope.launch(Dispatchers.Main) {
                                    onWsUnexpectedDisconnectMain()
                                    onWsStateMain(false)
                                }
                            }
                            // FAILED clears both flags but not resumableRef, which keeps connect's
                            // guard closed until disconnect runs.
                            ResumableTranslationClient.State.FAILED -> {
                                connected = false
                                connecting = false
                                socket = null
                                scope.launch(Dispatchers.Main) {
                                    onWsUnexpectedDisconnectMain()
                                    onWsStateMain(false)
                                }
                            }
                            else -> Unit
                        }
                    },
                    onError = { e ->
                        Timber.tag("MicStreamer").e(e, "ResumableTranslation error")
                        Timber.tag("TranslationAudio").e(e, "reconnect failed reason=${e::class.java.simpleName}: ${e.message}")
                    },
                    onFrameEnqueued = { size -> onAudioFrameProduced?.invoke(size) },
                    onSendRejected = { reason -> onSendRejected?.invoke(connectGen, intentionalDisconnect, reason) },
                    connectionGeneration = connectGen,
                )))
                // Published before start so the capture loop and the connect guard see the session
                // while it is still negotiating.
                resumableRef.set(holder.get())
                try {
                    holder.get()!!.start()
                    Timber.tag("MicStreamer").i("ResumableTranslation multi session ready gen=$connectGen")
                } catch (e: Exception) {
                    Timber.tag("MicStreamer").e(e, "ResumableTranslation start failed")
                    holder.get()!!.dispose()
                    resumableRef.compareAndSet(holder.get(), null)
                    connecting = false
                    connected = false
                    scope.launch(Dispatchers.Main) { onWsStateMain(false) }
                }
            }
            return
        }

        val capabilities = "&capabilities=translation_update"
        // Only the plain-socket path builds its URL here. The resumable path passes the same
        // capabilities string to its socket opener.
        val url = connectBuildUrl(uid, capabilities, token)

        val request = Request.Builder()
            .url(url)
            .header("Origin", "https://api.v2.acme.example")
            .build()

        // The socket is assigned immediately, before onOpen fires, so connect's guard also blocks
        // while the handshake is in flight. All listener methods run on OkHttp threads.
        socket = client.newWebSocket(request, object : WebSocketListener() {
            // onConnectionOpened runs on the OkHttp thread, while onWsStateMain is posted to Main.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connected = true
                connecting = false
                stream1Ready = false
                stream2Ready = false
                Timber.tag("MicStreamer").d("WS连接成功 protocolVersion=2 useV2=$useAudioUplinkV2 gen=$connectGen")
                onConnectionOpened?.invoke(connectGen)
                scope.launch(Dispatchers.Main) { onWsStateMain(true) }
                startHeartbeat(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Audio status messages go to the uplinks. Every other text message is posted to
                // the UI callback.
                if (routeAudioStatus(text)) return
                scope.launch(Dispatchers.Main) { onTextMain(text) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                scope.launch(Dispatchers.Main) { onBinaryMain(bytes) }
            }

            // Events from a socket of an older connect are ignored. For example, a generation 3
            // socket closing after connect moved to 4 returns here without touching the new
            // connection's state.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (connectGen != connectionGeneration.get()) return
                // Read and cleared in one place, so the next unexpected close is not mistaken for
                // a user stop.
                val intentional = intentionalDisconnect
                intentionalDisconnect = false
                connected = false
                connecting = false
                socket = null
                stream1Ready = false
                stream2Ready = false
                // Uplinks bound to the closed socket are disposed. ensureUplink creates fresh ones
                // only after a new connect.
                disposeUplinks()
                stopHeartbeat()
                Timber.tag("MicStreamer").i("[disconnect] reason=ws_closed via=MicStreamer.onClosed detail=code=$code reason=$reason intentional=$intentional")
                Timber.tag("MicStreamer").d("WS已关闭：$code $reason intentional=$intentional（不自动重连）")
                scope.launch(Dispatchers.Main) {
                    if (!intentional) onWsUnexpectedDisconnectMain()
                    onWsStateMain(false)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The failure path follows the same generation check and reset order as onClosed.
                if (connectGen != connectionGeneration.get()) return
                val intentional = intentionalDisconnect
                intentionalDisconnect = false
                connected = false
                connecting = false
                socket = null
                stream1Ready = false
                stream2Ready = false
                disposeUplinks()
                stopHeartbeat()
                Timber.tag("MicStreamer").i("[disconnect] reason=ws_failure via=MicStreamer.onFailure detail=msg=${t.message} http=${response?.code} ${response?.message} intentional=$intentional")
                Timber.tag("MicStreamer").e(t, "WS连接失败：${t.message} intentional=$intentional（不自动重连）")
                scope.launch(Dispatchers.Main) {
                    if (!intentional) onWsUnexpectedDisconnectMain()
                    onWsStateMain(false)
                }
            }
        })
    }

    /** 意外断线（非 [disconnect]）回调。 */
    var onWsUnexpectedDisconnectMain: () -> Unit = {}

    // Trailing slashes on the base are trimmed, the token is URL-encoded while the uid is inserted
    // as given, and capabilities must begin with "&". For example, base "h/", uid "7" and the
    // capabilities below give
    // "h/v2/ws/streaming-recognize?uid=7&token=…&protocolVersion=2&capabilities=translation_update".
    internal fun connectBuildUrl(uid: String, capabilities: String, token: String): String {
        val base = wsBaseUrl.trimEnd('/')
        return "$base/v2/ws/streaming-recognize?uid=$uid&token=${
            URLEncoder.encode(token, "UTF-8")
        }&protocolVersion=2$capabilities"
    }

    // Sends a JSON heartbeat as a binary frame every 10 s while connected. A refused send is
    // reported as user_stop or unexpected depending on intentionalDisconnect.
    private fun startHeartbeat(socket: WebSocket) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch(Dispatchers.IO) {
            while (isActive && connected) {
                delay(10_000)
                // If the connection dropped during the delay, continue goes back to the while
                // check, which then ends the loop.
                if (!connected) continue
                try {
                    val heartbeat = AudioUplinkMessages.buildHeartbeat("heartbeat-${System.currentTimeMillis()}")
                    if (socket.send(heartbeat.toByteArray(Charsets.UTF_8).toByteString())) {
                        Timber.tag("MicStreamer").d("💓 发送心跳")
                    } else {
                        onSendRejected?.invoke(
                            connectionGeneration.get(),
                            intentionalDisconnect,
                            if (intentionalDisconnect) "user_stop" else "unexpected",
                        )
                    }
                } catch (e: Exception) {
                    Timber.tag("MicStreamer").e(e, "❌ 发送心跳失败")
                }
            }
        }
    }

    // Cancels the job, and clearing the reference lets startHeartbeat begin fresh on the next
    // open.
    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * 主动断开 WebSocket（停止录音时调用）。
     * 会停止采集并关闭连接，下次需显式 [connect] 才会重新建立。
     *
     * @param via 断开发起方（用于日志对照）
     */
    fun disconnect(reason: String, via: String, detail: String = "") {
        // The session-end record is written before teardown and carries the network quality at
        // that moment.
        Timber.tag("MicStreamer").i("[disconnect] reason=$reason via=$via detail=$detail connected=$connected connecting=$connecting")
        TranslationAlignLog.sessionEnd(
            "dual",
            reason,
            via,
            netQuality = NetworkMonitor.quality.value.name,
        )
        try {
            // Must be set before the socket is closed, so the resulting onClosed treats the close
            // as intentional and skips onWsUnexpectedDisconnectMain.
            intentionalDisconnect = true
            // Stops recording but keeps SCO. Passing a context would also release it.
            stopCapture(context = null)  // 停止采集但不释放 SCO
            val s = socket
            // The session and uplinks are detached atomically, so the background teardown owns
            // them and no new capture frame can reach them.
            val resumable = resumableRef.getAndSet(null)
            val up1 = uplink1.getAndSet(null)
            val up2 = uplink2.getAndSet(null)
            val hadUplinks = up1 != null || up2 != null || resumable != null
            stopHeartbeat()
            stream1Ready = false
            stream2Ready = false
            socket = null
            // onWsStateMain is called directly on the caller's thread here, and only if a
            // connection was up or in progress.
            if (connected || connecting) {
                connected = false
                connecting = false
                onWsStateMain(false)
            }
            // The application scope with NonCancellable and IO lets the close finish even if this
            // streamer's scope is cancelled right after.
            val appScope = RennorioApplication.appScope
            val ioContext = NonCancellable + Dispatchers.IO
            // A resumable session owns its own socket, so its disconnect replaces the plain-socket
            // close and the method returns early.
            if (resumable != null) {
                appScope.launch(ioContext) {
                    disconnectResumable(resumable)
                }
                return
            }
            if (s != null) {
                appScope.launch(ioContext) {
                    // Each uplink finish is capped at 3 s before the socket is closed.
                    disconnectUplinkAndSocket(hadUplinks, up1, up2, s)
                }
            }
            Timber.tag("MicStreamer").d("已断开连接")
        } catch (e: Exception) {
            // 异常回滚，防 intentional 残留
            intentionalDisconnect = false
            Timber.tag("MicStreamer").e(e, "断开连接失败：${e.message}")
        }
    }

    // Fallback send path: one JSON message per 100 ms frame with Base64 audio. The messageId
    // combines stream index and wall-clock millis, and targetLang is omitted when blank.
    private fun sendLegacyMultiTranslate(
        currentSocket: WebSocket,
        streamIndex: Int,
        sourceLang: String,
        targetLang: String,
        audioBase64: String,
        pcmBytes: Int,
    ) {
        val data = JSONObject().apply {
            put("lang", sourceLang)
            put("content", audioBase64)
            put("streamIndex", streamIndex)
            put("sourceLang", sourceLang)
            if (targetLang.isNotBlank()) put("targetLang", targetLang)
        }
        val msg = JSONObject().apply {
            put("action", "multi_translate")
            put("messageId", "msg-$streamIndex-${System.currentTimeMillis()}")
            put("data", data)
        }
        val frame = msg.toString().toByteArray(Charsets.UTF_8).toByteString()
        // Success reports the encoded frame size. A refused send reports the raw PCM size instead,
        // for example 3200 bytes for a full 1600-sample frame.
        if (currentSocket.send(frame)) {
            onAudioFrameProduced?.invoke(frame.size)
        } else {
            onSendRejected?.invoke(
                connectionGeneration.get(),
                intentionalDisconnect,
                if (intentionalDisconnect) "user_stop" else "unexpected",
            )
            onAudioFrameProduced?.invoke(pcmBytes)
        }
    }

    // Starts the recording coroutine. onResult is delivered on Main with false for each early
    // exit, except when a start is already in flight, where it is not called.
    @SuppressLint("MissingPermission")
    fun startCaptureIfNeeded(
        initialBusKey: String,
        initialSourceLang: String,
        initialTargetLang: String,
        context: Context,
        onResult: ((Boolean) -> Unit)? = null,
    ) {
        if (capturing) {
            Timber.tag("MicStreamer").d("已在采集，跳过启动")
            scope.launch(Dispatchers.Main) { onResult?.invoke(false) }
            return
        }
        // A resumable session that is reconnecting or replaying counts as connected, so capture
        // can start during a reconnect.
        val resumableState = resumableRef.get()?.state?.value
        val resumableReady = resumableState == ResumableTranslationClient.State.READY ||
            resumableState == ResumableTranslationClient.State.RECONNECTING ||
            resumableState == ResumableTranslationClient.State.REPLAYING
        val connectionOk = resumableReady || (connected && socket != null)
        // Capture proceeds when the connection is usable or when sending is blocked.
        if (!connectionOk && !audioSendBlocked) {
            Timber.tag("MicStreamer").d(
                "采集条件不满足，跳过启动 (connected=$connected, socket=${socket != null}, resumable=$resumableState, audioSendBlocked=$audioSendBlocked, capturing=$capturing)"
            )
            scope.launch(Dispatchers.Main) { onResult?.invoke(false) }
            return
        }
        if (captureJob?.isActive == true) {
            Timber.tag("MicStreamer").d("采集启动中，跳过重复启动")
            return
        }
        
        // 路由只在首次设置，后续不修改
        val (currentBusKey, currentSourceLang, currentTargetLang) = route
        if (currentBusKey.isBlank() || currentSourceLang.isBlank()) {
            // 路由为空，首次设置（使用传入的初始值）
            Timber.tag("MicStreamer").d("路由为空，设置初始路由: busKey=$initialBusKey, sourceLang=$initialSourceLang, targetLang=$initialTargetLang")
            setRoute(initialBusKey, initialSourceLang, initialTargetLang)
        } else {
            // 路由已存在，保持当前路由不变
            Timber.tag("MicStreamer").d("路由已存在，保持当前路由: busKey=$currentBusKey, sourceLang=$currentSourceLang, targetLang=$currentTargetLang")
        }

        // Each start gets its own generation, and stopCapture also increments it, so checks
        // against it detect a stop that happened while this start was suspended.
        val gen = captureGeneration.incrementAndGet()
        val appContext = context.applicationContext
        captureJob = scope.launch(Dispatchers.IO) {
            // onResult 通知到主线程，避免在 IO 线程上修改 UI；记录是否已回调
            var resultDelivered = false
            var scoReady = false
            var ownRecord: AudioRecord? = null
            try {
                // 选择输入设备（这里切到 IO 线程做）
                scoReady = selectBluetoothAudioInput(appContext)
                // After the SCO wait the start may already be stale. The SCO link is then released
                // so it is not left up without a recorder.
                if (!isActive || gen != captureGeneration.get()) {
                    Timber.tag("MicStreamer").d("⚠️ 启动被取消（SCO 后），丢弃本次采集 gen=$gen")
                    if (scoReady) releaseDualScreenSco(appContext)
                    withContext(Dispatchers.Main) { onResult?.invoke(false) }
                    return@launch
                }

                val sampleRate = 16000
                val minBuf = AudioRecord.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                // Twice the platform minimum, with a floor of 4096 bytes. For example, a minimum
                // of 1280 gives 2560, which is raised to 4096.
                val bufSize = (minBuf * 2).coerceAtLeast(4096)

                // VOICE_COMMUNICATION is used when SCO is ready, plain MIC otherwise.
                val audioSource = if (scoReady)
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION
                else MediaRecorder.AudioSource.MIC
                val source = if (scoReady) "蓝牙麦克风" else "内置麦克风"

                try {
                    ownRecord = AudioRecord(
                        audioSource,
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufSize
                    )
                    // Published under the monitor so stopCapture's releaseRecorder can find and
                    // stop this recorder.
                    synchronized(this@MicStreamer) { audioRecord = ownRecord }
                    ownRecord?.startRecording()
                    Timber.tag("MicStreamer").d("录音启动成功，音频源：$source")
                } catch (e: Throwable) {
                    Timber.tag("MicStreamer").e(e, "录音启动失败")
                    releaseRecorderIfOwned(ownRecord)
                    if (scoReady) releaseDualScreenSco(appContext)
                    withContext(Dispatchers.Main) { onResult?.invoke(false) }
                    return@launch
                }

                // Checked again, because stopCapture may have run during recorder setup.
                if (!isActive || gen != captureGeneration.get()) {
                    Timber.tag("MicStreamer").d("⚠️ 启动被取消（AudioRecord 后），丢弃本次采集 gen=$gen")
                    releaseRecorderIfOwned(ownRecord)
                    if (scoReady) releaseDualScreenSco(appContext)
                    withContext(Dispatchers.Main) { onResult?.invoke(false) }
                    return@launch
                }

                // 100ms 帧（16-bit mono，1600 samples）
                val shortBuffer = ShortArray(1600)

                // Set before onResult(true), so callers observing the result already see
                // isCapturing as true.
                capturing = true
                withContext(Dispatchers.Main) {
                    onListeningMain(true)
                    onResult?.invoke(true)
                    resultDelivered = true
                }

                try {
                    // The loop ends on cancellation, on stopCapture clearing the flag, or when a
                    // newer start or stop moves the generation on.
                    while (isActive && capturing && gen == captureGeneration.get()) {
                        // If stopCapture already released the shared recorder, the loop exits
                        // instead of reading from a released object.
                        val rec = audioRecord ?: break
                        val read = rec.read(shortBuffer, 0, shortBuffer.size)
                        // Zero or an error code means no data this round, so the loop waits 5 ms
                        // and tries again.
                        if (read <= 0) {
                            delay(5)
                            continue
                        }

                        // short -> byte (little-endian)
                        val usedShorts = shortBuffer.copyOf(read) // 截断到 read
                        val usedBytes = toByteArrayLE(usedShorts)

                        // Base64 is computed for every frame but used only by the legacy send
                        // calls below.
                        val b64 = Base64.encodeToString(usedBytes, Base64.NO_WRAP)

                        // 根据 busKey 确定 streamIndex（在循环内部获取最新值）
                        val (busKey, sourceLang, targetLang) = route
                        if (busKey.isBlank() || sourceLang.isBlank()) {
                            // 路由信息为空，跳过发送（避免使用错误的 streamIndex）
                            if (System.currentTimeMillis() % 1000 < 100) {  // 限频打印警告
                                Timber.tag("MicStreamer").w("⚠️ 路由信息为空（busKey='$busKey', sourceLang='$sourceLang'），跳过发送帧")
                            }
                            delay(5)
                            continue
                        }

                        // up maps to stream 1 and down to stream 2. Any other non-blank key also
                        // goes to stream 1.
                        val streamIndex = when (busKey) {
                            "double_tone_translation_up" -> 1
                            "double_tone_translation_down" -> 2
                            else -> {
                                Timber.tag("MicStreamer").w("⚠️ 未知的busKey: $busKey，使用默认流1")
                                1
                            }
                        }

                        // 每2秒打印一次发送的音频信息（用于调试）
                        val shouldLog = System.currentTimeMillis() / 1000 % 2 == 0L
                        if (shouldLog && read == shortBuffer.size) {
                            Timber.tag("MicStreamer").d("📤 [发送音频] streamIndex=$streamIndex, sourceLang=$sourceLang, targetLang=$targetLang, busKey=$busKey useV2=$useAudioUplinkV2")
                        }

                        // Resumable 路径：ensureStream → pushPcm(streamIndex)
                        val resumable = resumableRef.get()
                        // The resumable session takes short samples, so the little-endian bytes
                        // are decoded back to shorts. ensureStream runs for every frame, with
                        // sourceLang passed for both language parameters and a blank target
                        // defaulting to "en-US".
                        if (resumable != null) {
                            try {
                                val tgt = targetLang.ifBlank { "en-US" }
                                resumable.ensureStream(streamIndex, sourceLang, sourceLang, tgt)
                                val shortSlice = ShortArray(read)
                                val bb = ByteBuffer.wrap(usedBytes).order(ByteOrder.LITTLE_ENDIAN)
                                var i = 0
                                while (bb.remaining() >= 2 && i < read) {
                                    shortSlice[i++] = bb.short
                                }
                                resumable.pushPcm(shortSlice.copyOf(i), streamIndex)
                                val qMs = queuedAudioMsProvider?.invoke() ?: 0.0
                                val effKbps = effectiveUploadKbpsProvider?.invoke() ?: 0.0
                                resumable.updateNetwork(qMs, effectiveUploadKbps = effKbps, streamIndex = streamIndex)
                                // Mirrors the session's uplink for this stream into the shared
                                // slot on every frame and rebinds codec aggregation each time.
                                if (streamIndex == 1) {
                                    uplink1.set(resumable.uplink(1))
                                    stream1Ready = true
                                } else {
                                    uplink2.set(resumable.uplink(2))
                                    stream2Ready = true
                                }
                                rebindCodecAggregation()
                            } catch (e: Exception) {
                                Timber.tag("MicStreamer").e(e, "resumable push failed")
                            }
                            // The resumable branch always pauses 5 ms and skips the plain-socket
                            // code below.
                            delay(5)
                            continue
                        }

                        // Frames read while blocked are discarded, not queued.
                        if (audioSendBlocked) {
                            delay(5)
                            continue
                        }
                        val currentSocket = socket
                        if (currentSocket == null) {
                            delay(5)
                            continue
                        }
                        // Uses a negotiated uplink when available. A null result from
                        // ensureUplink, after a negotiation failure, falls back to a legacy frame
                        // for this same audio.
                        if (useAudioUplinkV2) {
                            val uplink = ensureUplink(currentSocket, streamIndex, sourceLang, targetLang)
                            if (uplink != null) {
                                uplink.pushPcmBytes(usedBytes)
                                val qMs = queuedAudioMsProvider?.invoke()
                                    ?: (currentSocket.queueSize() / (sampleRate * 2.0) * 1000.0)
                                val effKbps = effectiveUploadKbpsProvider?.invoke() ?: 0.0
                                uplink.updateNetwork(qMs, effectiveUploadKbps = effKbps)
                            } else {
                                sendLegacyMultiTranslate(
                                    currentSocket, streamIndex, sourceLang, targetLang, b64, usedBytes.size
                                )
                            }
                        } else {
                            sendLegacyMultiTranslate(
                                currentSocket, streamIndex, sourceLang, targetLang, b64, usedBytes.size
                            )
                        }
                    }
                } finally {
                    // The recorder is released on every loop exit, including exceptions thrown
                    // from a send.
                    releaseRecorderIfOwned(ownRecord)
                    // A newer start owns the flag once the generation has moved on.
                    if (gen == captureGeneration.get()) capturing = false
                    // Observers are told listening stopped on every exit from the loop.
                    withContext(Dispatchers.Main) { onListeningMain(false) }
                    Timber.tag("MicStreamer").d("录音已停止")
                }
            } catch (ce: CancellationException) {
                Timber.tag("MicStreamer").d("采集协程已取消 gen=$gen")
                releaseRecorderIfOwned(ownRecord)
                if (gen == captureGeneration.get()) capturing = false
                if (scoReady) releaseDualScreenSco(appContext)
                // NonCancellable lets the Main dispatch run although this job is cancelled.
                // onResult(false) is sent only if the success result was never delivered.
                withContext(NonCancellable + Dispatchers.Main) {
                    onListeningMain(false)
                    if (!resultDelivered) onResult?.invoke(false)
                }
                throw ce
            }
        }
    }

    // Stops capture synchronously from the caller's thread and invalidates any in-flight start.
    // SCO is released only when a context is passed.
    fun stopCapture(context: Context?) {
        // 停止前读取真实状态
        val wasActive = capturing || (captureJob?.isActive == true)
        // 递增代数，使 in-flight 的 startCaptureIfNeeded 失效，避免被取消后仍 isCapturing=true
        captureGeneration.incrementAndGet()
        capturing = false
        captureJob?.cancel()
        captureJob = null
        // 兜底同步清一次录音器
        releaseRecorder()
        // Called on the caller's thread even when nothing was capturing.
        onListeningMain(false)

        // With nothing running, the SCO cleanup below is skipped as well.
        if (!wasActive) {
            Timber.tag("MicStreamer").d("未在采集且无启动中任务，跳过停止")
            return
        }

        Timber.tag("MicStreamer").d("停止采集")
        
        // 如果传入了 context，异步释放蓝牙 SCO
        // stopCapture 不知道是否仍需要 SCO，所以由调用方决定是否传入 context
        if (context != null) {
            // Released on IO because releaseDualScreenSco suspends and calls into the SCO
            // controller.
            scope.launch(Dispatchers.IO) {
                releaseDualScreenSco(context)
            }
        }
    }

    // Releases only the given recorder; the shared field is cleared only if it still holds it.
    @Synchronized
    private fun releaseRecorderIfOwned(rec: AudioRecord?) {
        if (rec == null) return
        runCatching { rec.stop() }
        runCatching { rec.release() }
        if (audioRecord === rec) audioRecord = null
    }

    @Synchronized
    private fun releaseRecorder() = releaseRecorderIfOwned(audioRecord)

    // Packs each sample low byte first. For example, sample 0x1234 becomes the bytes 0x34, 0x12,
    // and 1600 samples give 3200 bytes.
    private fun toByteArrayLE(samples: ShortArray): ByteArray {
        val out = ByteArray(samples.size * 2)
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples)
        return out
    }

    // True when the plain socket is open, or when a resumable session is READY, RECONNECTING or
    // REPLAYING.
    fun isConnected(): Boolean {
        if (connected) return true
        val state = resumableRef.get()?.state?.value ?: return false
        return state == ResumableTranslationClient.State.READY ||
            state == ResumableTranslationClient.State.RECONNECTING ||
            state == ResumableTranslationClient.State.REPLAYING
    }

}
