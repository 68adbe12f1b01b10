/*
 * Keeps one WebSocket control channel open to a voice session and turns its frames into listener
 * callbacks. prepare or bindSession records wsPath and sessionId and sets desiredOpen; openSocket
 * builds a handshake URL that carries the token; onOpen sends subscribe; a control_ready frame
 * marks the channel ready, and only then does sendBusiness go through. Each socket is tagged with
 * a socketAttempt number, and socket callbacks, reconnect jobs and subscribe retries compare
 * against it and stop once it has moved on. Dropped sockets reconnect with exponential back-off
 * while desiredOpen holds, and session-ended reasons clear desiredOpen. State changes happen under
 * the channel's own monitor, which runSubscribeRetry also locks.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.config.ApiConfig
import android.os.SystemClock
import com.example.dymestyandroid.api.TokenManager
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * socketFactory and tokenProvider can be replaced when the channel is built; a blank baseUrl makes
 * openSocket use ApiConfig.WS_URL as the handshake base.
 */
class VoiceControlChannel(
    private val scope: CoroutineScope,
    private val listener: Listener,
    private val socketFactory: WebSocket.Factory = defaultClient,
    private val tokenProvider: () -> String = { TokenManager.getToken().orEmpty() },
    private val baseUrl: String = ""
) {
    // Callbacks fired from socket events run on the socket's callback thread while the channel's
    // monitor is held, so calling back into the channel from a callback re-enters the same lock.
    interface Listener {
        fun onControlReady(generation: Long, lastEventSeq: Long)
        fun onControlSnapshot(json: JSONObject)
        fun onReplayComplete(generation: Long?, lastEventSeq: Long?)
        fun onBusinessEvent(json: JSONObject)
        fun onControlError(json: JSONObject)
        fun onControlPending(reason: String?)
        fun onRemoteAgentAttachPending(reason: String?)
        fun onChannelClosed(code: Int, reason: String)
    }

    @Volatile private var wsPath: String = ""
    @Volatile private var sessionId: String = ""
    @Volatile internal var connected: Boolean = false
    @Volatile private var ready: Boolean = false
    @Volatile internal var desiredOpen: Boolean = false
    // Replay cursor: kept across reconnects and sent with every subscribe, so the server can
    // resume after the last applied event.
    private val generation = AtomicLong(0L)
    private val lastAppliedSeq = AtomicLong(0L)
    // Set while a handshake is in flight so that overlapping openSocket calls start only one
    // socket; it is cleared on open, on an aborted open and when the socket is gone.
    private val connecting = AtomicBoolean(false)
    // Bumped for each new socket and on every stop or loss; a callback or job that captured an
    // older value ignores itself.
    internal val socketAttempt = AtomicLong(0L)
    @Volatile private var webSocket: WebSocket? = null
    // Token used for the current socket's URL; bindSession compares it with the provider's current
    // token to decide whether to reconnect.
    private var authenticatedToken: String? = null
    private var reconnectJob: Job? = null
    // Exponent of the reconnect back-off; reset to 0 on a successful open, on kickReconnect and on
    // stop.
    private var reconnectAttempt: Int = 0
    private var subscribeRetryJob: Job? = null
    // Exponent of the subscribe-retry back-off, shared with runSubscribeRetry and reset by
    // bindSession, control_ready and stop.
    internal var subscribeAttempt: Int = 0
    @Volatile private var timing: ControlTiming? = null

    // Per-socket diagnostic clock: it logs each stage with times measured from connect start,
    // socket open and first queued subscribe.
    private class ControlTiming(
        private val sid: String,
        private val attempt: Long
    ) {
        private val startedMs = SystemClock.elapsedRealtime()
        val openedMs = AtomicLong(0L)
        val firstSubscribeMs = AtomicLong(0L)
        val subscribeCount = AtomicLong(0L)
        val firstMessage = AtomicBoolean(false)

        fun event(stage: String, detail: String = "") {
            val nowMs = SystemClock.elapsedRealtime()
            // An unset mark (0) logs as -1 instead of a bogus elapsed time.
            fun elapsed(start: Long): Long = if (start > 0) nowMs - start else -1L
            VoiceRtcDiag.i(
                TAG,
                "CONTROL_TIMING sid=$sid attempt=$attempt stage=$stage monoMs=$nowMs " +
                    "sinceConnectMs=${nowMs - startedMs} sinceOpenMs=${elapsed(openedMs.get())} " +
                    "sinceSubscribeMs=${elapsed(firstSubscribeMs.get())} " +
                    "subscribeCount=${subscribeCount.get()} $detail"
            )
        }
    }

    val isReady: Boolean get() = ready && connected

    // Only moves the stored cursor and sends nothing. A generation of 0 or less, or a negative
    // seq, is ignored: updateCursor(0, 5) keeps the generation and sets the seq to 5.
    fun updateCursor(generation: Long, lastAppliedSeq: Long) {
        if (generation > 0L) this.generation.set(generation)
        if (lastAppliedSeq >= 0L) this.lastAppliedSeq.set(lastAppliedSeq)
    }

    /**
     * token 已就绪但 session 尚未创建时：仅建立 control WS，握手完成后等待 [bindSession] → subscribe。
     */
    @Synchronized
    fun prepare(wsPath: String = DEFAULT_PATH) {
        // A second prepare while the channel is wanted is a no-op, even with a different path.
        if (desiredOpen) return
        this.wsPath = wsPath.trim()
        this.desiredOpen = true
        openSocket()
    }

    /** session 创建成功后绑定并发送 subscribe（socket 未开则先 openSocket）。 */
    @Synchronized
    fun bindSession(
        wsPath: String,
        sessionId: String,
        generation: Long = 0L,
        lastAppliedSeq: Long = 0L
    ) {
        // A blank path or session id throws IllegalArgumentException before any state changes.
        require(wsPath.isNotBlank() && sessionId.isNotBlank())
        val path = wsPath.trim()
        val pathChanged = this.wsPath != path
        // Only a real switch between sessions counts, so the first bind onto a socket opened by
        // prepare reuses that socket.
        val sessionChanged = this.sessionId.isNotEmpty() && this.sessionId != sessionId
        // token 变化会导致旧 WS URL 失效，需重连。
        val tokenChanged = !pathChanged && !sessionChanged &&
            authenticatedToken != null && authenticatedToken != tokenProvider()
        if (pathChanged || sessionChanged || tokenChanged) {
            // disconnect clears desiredOpen, sessionId and the token and bumps socketAttempt; the
            // lines below then set the new target and reopen.
            disconnect()
        }
        this.wsPath = path
        this.sessionId = sessionId
        // Negative cursor values are stored as 0.
        generation.coerceAtLeast(0L).let { this.generation.set(it) }
        lastAppliedSeq.coerceAtLeast(0L).let { this.lastAppliedSeq.set(it) }
        desiredOpen = true
        subscribeAttempt = 0
        // A socket already open from prepare subscribes at once; otherwise onOpen of the new
        // socket sends the subscribe.
        if (connected) {
            sendSubscribe()
            scheduleSubscribeRetryIfNeeded()
        } else {
            openSocket()
        }
    }

    @Synchronized
    fun disconnect() {
        stopDesiredOpen(closeSocket = true, reason = "client_end")
    }

    /** @param closeSocket false 时仅停止重连/订阅，不主动 close control WS。 */
    @Synchronized
    fun stopDesiredOpen(closeSocket: Boolean = true, reason: String = "terminal") {
        // Captured before being cleared so the log shows which session stopped.
        val sid = sessionId
        val socketWasOpen = connected
        // Invalidates the current socket's callbacks, any pending reconnect job and any running
        // subscribe retry loop.
        socketAttempt.incrementAndGet()
        desiredOpen = false
        ready = false
        connected = false
        subscribeRetryJob?.cancel()
        subscribeRetryJob = null
        reconnectJob?.cancel()
        reconnectJob = null
        connecting.set(false)
        reconnectAttempt = 0
        subscribeAttempt = 0
        // With closeSocket false the socket and sessionId stay, but the bumped attempt makes every
        // callback of that socket ignore itself.
        if (closeSocket) {
            runCatching {
                val ws = webSocket
                if (socketWasOpen && ws != null) {
                    // An open socket gets a normal 1000 close; if close is refused, the socket is
                    // cancelled.
                    if (!ws.close(1000, reason)) ws.cancel()
                } else {
                    // A socket still handshaking is cancelled outright.
                    ws?.cancel()
                }
            }
            webSocket = null
            sessionId = ""
            authenticatedToken = null
        }
        VoiceRtcDiag.d(
            TAG,
            "stopDesiredOpen reason=$reason closeSocket=$closeSocket sessionId=${sid.take(8)}"
        )
    }

    val isDesiredOpen: Boolean get() = desiredOpen

    @Synchronized
    fun sendSubscribe(generation: Long = this.generation.get(), lastAppliedSeq: Long = this.lastAppliedSeq.get()): Boolean {
        if (sessionId.isBlank()) return false
        this.generation.set(generation)
        this.lastAppliedSeq.set(lastAppliedSeq)
        val json = JSONObject()
            .put("type", "subscribe")
            .put("sessionId", sessionId)
        if (generation > 0L) json.put("generation", generation)
        if (lastAppliedSeq >= 0L) json.put("lastAppliedSeq", lastAppliedSeq)
        return sendRaw(json, logAs = "subscribe")
    }

    // Needs only an open socket, not control_ready.
    fun sendEventsAck(generation: Long, lastAppliedSeq: Long): Boolean {
        val json = JSONObject()
            .put("type", "events_ack")
            .put("generation", generation)
            .put("lastAppliedSeq", lastAppliedSeq)
        return sendRaw(json, logAs = "events_ack")
    }

    fun sendEventsReplay(generation: Long, afterSeq: Long): Boolean {
        val json = JSONObject()
            .put("type", "events_replay")
            .put("generation", generation)
            .put("afterSeq", afterSeq)
        return sendRaw(json, logAs = "events_replay")
    }

    /** 业务控制消息（须在 control_ready 之后调用，未就绪时返回 false） */
    @Synchronized
    fun sendBusiness(payload: JSONObject): Boolean {
        if (!isReady) {
            VoiceRtcDiag.w(TAG, "sendBusiness fail: not connected type=${payload.optString("type")}")
            return false
        }
        return sendRaw(payload, logAs = "business")
    }

    @Synchronized
    private fun openSocket() {
        // Opens nothing unless the channel is wanted, and returns at once if a handshake is
        // already running.
        if (!desiredOpen) return
        if (!connecting.compareAndSet(false, true)) return
        // The new attempt number makes every callback of an earlier socket stale before that
        // socket is cancelled.
        val attempt = socketAttempt.incrementAndGet()
        runCatching { webSocket?.cancel() }
        webSocket = null
        ready = false
        connected = false
        val token = tokenProvider()
        // A missing token retries through the back-off, but a missing path aborts without
        // scheduling a retry.
        if (token.isBlank()) {
            connecting.set(false)
            VoiceRtcDiag.w(TAG, "openSocket abort: empty token")
            scheduleReconnect()
            return
        }
        if (wsPath.isBlank()) {
            connecting.set(false)
            VoiceRtcDiag.w(TAG, "openSocket abort: missing wsPath")
            return
        }
        authenticatedToken = token
        // A path without a leading slash gets one: "v2/x" becomes "/v2/x".
        val pathPart = if (wsPath.startsWith("/")) wsPath else "/$wsPath"
        val base = normalizeWsHandshakeBase(baseUrl)
        val handshakeUrl = buildString {
            append(base).append(pathPart)
            append("?token=")
            // The token travels URL-encoded in the query string, which is why a token change needs
            // a new socket.
            append(URLEncoder.encode(token, "UTF-8"))
        }
        val origin = originForWebSocketHandshake(base)
        VoiceRtcDiag.i(TAG, "connecting path=$pathPart sessionId=${sessionId.take(8)}")
        val builder = Request.Builder()
            .url(handshakeUrl)
            .header("Origin", origin)
        val request = builder.build()
        val socketTiming = ControlTiming(sessionId, attempt)
        timing = socketTiming
        socketTiming.event("connect_start")
        webSocket = socketFactory.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@VoiceControlChannel) {
                    // Every callback repeats this guard so that a socket from an earlier attempt,
                    // or one opened after a stop, cannot change state.
                    if (!desiredOpen || socketAttempt.get() != attempt) return
                    socketTiming.openedMs.set(SystemClock.elapsedRealtime())
                    socketTiming.event("socket_open", "http=${response.code}")
                    connecting.set(false)
                    connected = true
                    reconnectAttempt = 0
                    VoiceRtcDiag.i(TAG, "onOpen code=${response.code}")
                    // A socket opened by prepare without a session waits for bindSession to
                    // subscribe.
                    if (sessionId.isNotBlank()) {
                        sendSubscribe()
                        scheduleSubscribeRetryIfNeeded()
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                synchronized(this@VoiceControlChannel) {
                    if (!desiredOpen || socketAttempt.get() != attempt) return
                    handleMessage(text, socketTiming)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                synchronized(this@VoiceControlChannel) {
                    if (!desiredOpen || socketAttempt.get() != attempt) return
                    // Empty binary frames are dropped; others are decoded as UTF-8 and handled
                    // like text.
                    if (bytes.size > 0) {
                        handleMessage(bytes.utf8(), socketTiming)
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(this@VoiceControlChannel) {
                    if (!desiredOpen || socketAttempt.get() != attempt) return
                    VoiceRtcDiag.d(TAG, "onClosing code=$code reason=$reason")
                    // Answers the server's close so the closing handshake completes and onClosed
                    // follows.
                    webSocket.close(code, reason)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(this@VoiceControlChannel) {
                    if (!desiredOpen || socketAttempt.get() != attempt) return
                    socketTiming.event("socket_closed", "code=$code")
                    VoiceRtcDiag.i(TAG, "onClosed code=$code reason=$reason")
                    onSocketGone(code, reason)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(this@VoiceControlChannel) {
                    if (!desiredOpen || socketAttempt.get() != attempt) return
                    socketTiming.event(
                        "socket_failure",
                        "error=${t.javaClass.simpleName} http=${response?.code}"
                    )
                    VoiceRtcDiag.w(TAG, "onFailure error=${t.javaClass.simpleName} http=${response?.code}")
                    // A failure without an HTTP response reports code -1, with the exception's
                    // simple class name as the reason.
                    onSocketGone(response?.code ?: -1, t.javaClass.simpleName)
                }
            }
        })
    }

    // Runs under the lock from onClosed or onFailure. Bumping socketAttempt stops the subscribe
    // retry loop and silences any late callback of this socket. The listener hears of the close
    // before a reconnect is scheduled.
    private fun onSocketGone(code: Int, reason: String) {
        socketAttempt.incrementAndGet()
        webSocket = null
        connecting.set(false)
        connected = false
        val wasReady = ready
        ready = false
        subscribeRetryJob?.cancel()
        subscribeRetryJob = null
        // Only the close reason is checked here; if it means the session ended, no reconnect
        // follows.
        if (VoiceInputRecoveryCodes.isSessionEnded(
                null,
                reason
            )
        ) {
            desiredOpen = false
            VoiceRtcDiag.w(TAG, "session_ended close reason → stop reconnect")
        }
        listener.onChannelClosed(code, reason)
        if (desiredOpen) {
            if (wasReady) {
                VoiceRtcDiag.w(TAG, "control channel lost while ready → reconnect")
            }
            scheduleReconnect()
        }
    }

    companion object {
        private const val TAG = "VoiceRtc"
        private const val RECONNECT_BASE_MS = 500L
        private const val RECONNECT_MAX_MS = 15_000L
        internal const val SUBSCRIBE_RETRY_BASE_MS = 500L
        internal const val SUBSCRIBE_RETRY_MAX_MS = 8_000L
        const val DEFAULT_PATH = "/v2/ws/voice-control"

        /**
         * Read and write timeouts of 0 leave the long-lived socket without idle limits, while
         * pings every 20 seconds keep the connection active.
         */
        private val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
    }

    /** 尚未就绪时立即重连，跳过 back-off */
    @Synchronized
    fun kickReconnect(reason: String) {
        // Ignored when the channel is not wanted or already ready. While a handshake is in flight,
        // openSocket returns early, so only the back-off is reset; a connected but unready socket
        // is replaced.
        if (!desiredOpen || ready) return
        VoiceRtcDiag.i(TAG, "kickReconnect reason=$reason attemptWas=$reconnectAttempt connected=$connected")
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectAttempt = 0
        openSocket()
    }

    internal fun reconnectAttemptForTest(): Int = reconnectAttempt

    internal fun setReconnectAttemptForTest(value: Int) {
        reconnectAttempt = value.coerceAtLeast(0)
    }

    // Delay is 500 ms shifted left by the attempt, with the shift capped at 5 and the result at 15
    // s: 500, 1000, 2000, 4000, 8000, then 15000 from the sixth try on.
    private fun scheduleReconnect() {
        if (!desiredOpen) return
        reconnectJob?.cancel()
        val attempt = reconnectAttempt
        reconnectAttempt++
        val delayMs = (RECONNECT_BASE_MS shl attempt.coerceAtMost(5))
            .coerceAtMost(RECONNECT_MAX_MS)
        VoiceRtcDiag.d(TAG, "reconnect in ${delayMs}ms attempt=$attempt")
        // If any socket starts or stops before the delay ends, the snapshot no longer matches and
        // the job does nothing.
        val socketAttemptSnapshot = socketAttempt.get()
        reconnectJob = scope.launch {
            delay(delayMs)
            synchronized(this@VoiceControlChannel) {
                if (socketAttempt.get() == socketAttemptSnapshot && desiredOpen && !connected) {
                    openSocket()
                }
            }
        }
    }

    // Replaces any running loop with one tied to the current socket attempt.
    private fun scheduleSubscribeRetryIfNeeded() {
        subscribeRetryJob?.cancel()
        val socketAttempt = socketAttempt.get()
        subscribeRetryJob = scope.launch {
            runSubscribeRetry(this@VoiceControlChannel, socketAttempt)
        }
    }

    private fun handleMessage(text: String, socketTiming: ControlTiming) {
        if (socketTiming.firstMessage.compareAndSet(false, true)) {
            socketTiming.event("first_message")
        }
        val json = runCatching { JSONObject(text) }.getOrNull()
        if (json == null) {
            VoiceRtcDiag.w(TAG, "bad json len=${text.length}")
            return
        }
        // Frames that arrive before a session is bound are parsed and then dropped.
        if (sessionId.isBlank()) return
        // This first pass only records timing for the handshake-stage frames; the dispatch
        // follows.
        when (json.optString("type")) {
            "control_pending",
            "remote_agent_attach_pending",
            "control_ready",
            "replay_complete" -> socketTiming.event(json.optString("type"))
        }
        when (val type = json.optString("type")) {
            "control_pending" -> {
                ready = false
                VoiceRtcLogger.controlFrame(json)
                val reason = json.optString("reason").takeIf { it.isNotBlank() }
                VoiceRtcDiag.d(TAG, "control_pending reason=$reason")
                listener.onControlPending(reason)
                // A loop is started only if none is active, so repeated pending frames don't
                // restart the back-off.
                if (subscribeRetryJob?.isActive != true) scheduleSubscribeRetryIfNeeded()
            }
            "remote_agent_attach_pending" -> {
                ready = false
                VoiceRtcLogger.controlFrame(json)
                val reason = json.optString("reason").takeIf { it.isNotBlank() }
                VoiceRtcDiag.d(TAG, "remote_agent_attach_pending reason=$reason")
                listener.onRemoteAgentAttachPending(reason)
                if (subscribeRetryJob?.isActive != true) scheduleSubscribeRetryIfNeeded()
            }
            "control_ready" -> {
                // Missing fields fall back to the stored cursor. Only the generation is stored;
                // lastEventSeq goes to the listener without updating lastAppliedSeq.
                val gen = json.optLong("generation", generation.get())
                val lastSeq = json.optLong("lastEventSeq", lastAppliedSeq.get())
                generation.set(gen)
                ready = true
                subscribeAttempt = 0
                subscribeRetryJob?.cancel()
                subscribeRetryJob = null
                VoiceRtcLogger.controlFrame(json)
                VoiceRtcDiag.i(TAG, "control_ready gen=$gen lastEventSeq=$lastSeq")
                listener.onControlReady(gen, lastSeq)
            }
            "control_snapshot" -> {
                VoiceRtcLogger.controlFrame(json)
                listener.onControlSnapshot(json)
            }
            "replay_complete" -> {
                VoiceRtcLogger.controlFrame(json)
                // An absent field is passed as null rather than 0.
                listener.onReplayComplete(
                    generation = json.optLong("generation").takeIf { json.has("generation") },
                    lastEventSeq = json.optLong("lastEventSeq").takeIf { json.has("lastEventSeq") }
                )
            }
            "error" -> {
                VoiceRtcLogger.controlFrame(json)
                val errCode = json.optString("code").takeIf { it.isNotBlank() }
                val errMsg = json.optString("message").takeIf { it.isNotBlank() }
                if (VoiceInputRecoveryCodes.isSessionEnded(
                        errCode,
                        errMsg
                    )
                ) {
                    VoiceRtcDiag.w(TAG, "session_ended on control → stopDesiredOpen")
                    // Keeps the socket but stops reconnects and subscribe retries; the listener
                    // still gets the error frame afterwards.
                    stopDesiredOpen(closeSocket = false, reason = "session_ended")
                }
                listener.onControlError(json)
            }
            "subscribe", "events_ack", "events_replay" -> VoiceRtcDiag.d(TAG, "ignore unexpected type=$type")
            else -> listener.onBusinessEvent(json)
        }
    }

    // Reads webSocket and timing once into locals, and returns true only when the socket accepted
    // the text into its outgoing queue.
    private fun sendRaw(payload: JSONObject, logAs: String): Boolean {
        val ws = webSocket
        val socketTiming = timing
        val ok = if (ws == null || !connected) {
            if (logAs == "subscribe") socketTiming?.event("subscribe_rejected", "connected=$connected")
            VoiceRtcDiag.w(TAG, "send fail ($logAs): not connected")
            false
        } else {
            val text = payload.toString()
            val enqueueMs = SystemClock.elapsedRealtime()
            val queued = ws.send(text)
            if (logAs == "subscribe") {
                // Only the first queued subscribe sets the mark, but every attempt counts toward
                // subscribeCount.
                if (queued) socketTiming?.firstSubscribeMs?.compareAndSet(0L, enqueueMs)
                socketTiming?.subscribeCount?.incrementAndGet()
                socketTiming?.event(
                    "subscribe_enqueue",
                    "$queued enqueueMonoMs=$enqueueMs"
                )
            }
            if (!queued) {
                VoiceRtcDiag.w(TAG, "send fail ($logAs) type=${payload.optString("type")}")
            } else if (logAs == "business") {
                VoiceRtcLogger.upControl(payload)
            } else {
                VoiceRtcLogger.controlFrame(payload, uplink = true)
            }
            queued
        }
        return ok
    }

    private fun normalizeWsHandshakeBase(raw: String): String {
        val base = raw.trim()
        // A blank base falls back to ApiConfig.WS_URL.
        if (base.isEmpty()) return ApiConfig.WS_URL
        val lower = base.lowercase(Locale.US)
        val hostPart = stripAfterScheme(base)
        return when {
            lower.startsWith("https://") -> "" + hostPart
            lower.startsWith("http://") -> "" + hostPart
            lower.startsWith("") || lower.startsWith("") -> base
            else -> "" + base
        }
    }

    private fun originForWebSocketHandshake(wsBase: String): String {
        val base = wsBase.trim()
        val lower = base.lowercase(Locale.US)
        val hostPart = stripAfterScheme(base)
        return when {
            lower.startsWith("") || lower.startsWith("https://") -> "https://$hostPart"
            lower.startsWith("") || lower.startsWith("http://") -> "http://$hostPart"
            else -> "https://$hostPart"
        }
    }

    /** 去掉 "scheme://" 前缀，只保留其后的部分 */
    private fun stripAfterScheme(url: String): String {
        val index = url.indexOf("://")
        return if (index >= 0) url.substring(index + 3) else url
    }
}

/**
 * Re-sends subscribe with back-off while the socket of [socketAttempt] is open but control_ready
 * has not arrived. Stops once the channel is ready, closed, reopened or no longer wanted.
 */
internal suspend fun runSubscribeRetry(channel: VoiceControlChannel, socketAttempt: Long) {
    // Each pass waits 500 ms shifted left by subscribeAttempt, with the shift capped at 4 and the
    // result at 8 s: 500, 1000, 2000, 4000, then 8000 for every later pass.
    while (true) {
        val attempt = channel.subscribeAttempt
        val delayMs = (VoiceControlChannel.SUBSCRIBE_RETRY_BASE_MS shl attempt.coerceAtMost(4))
            .coerceAtMost(VoiceControlChannel.SUBSCRIBE_RETRY_MAX_MS)
        delay(delayMs)
        synchronized(channel) {
            // Ends the loop once this socket is superseded, the channel is no longer wanted, the
            // socket has dropped, or control_ready has arrived.
            if (channel.socketAttempt.get() != socketAttempt ||
                !channel.desiredOpen ||
                !channel.connected ||
                channel.isReady
            ) {
                return
            }
            // Storing the attempt on the channel means the next pass waits longer, and a
            // bindSession or control_ready reset starts the delays over.
            channel.subscribeAttempt = attempt + 1
            VoiceRtcDiag.d("VoiceRtc", "subscribe retry attempt=${attempt + 1} delayMs=$delayMs")
            channel.sendSubscribe()
        }
    }
}
