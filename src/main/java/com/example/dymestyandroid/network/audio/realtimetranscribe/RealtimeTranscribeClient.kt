/*
 * Runs a single-connection streaming speech-recognition protocol over an OkHttp WebSocket and
 * reports results through Listener. startUtterance creates an ActiveUtterance and either sends its
 * start message at once or queues it in pendingStart and opens a socket, whose onOpen sends the
 * queued start and begins a heartbeat coroutine. pushPcm buffers audio until the server's ready
 * event, then onReady flushes the buffer in order and sends a deferred end if one was requested.
 * Incoming frames go through handleText, which matches events to the active utterance, clears it
 * on final, cancel or terminal errors, and calls the listener. The connection fields and the
 * ActiveUtterance state are guarded by `lock`; active is also read without it for quick early
 * exits.
 */
package com.example.dymestyandroid.network.audio.realtimetranscribe

import com.example.dymestyandroid.config.ApiConfig
import android.util.Base64

import com.example.dymestyandroid.api.TokenManager

import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

import timber.log.Timber

/**
 * 实时转码 WebSocket 客户端（与调用方无关，仅负责与服务端协议对接）。
 *
 * 单连接并发策略：**最多一条活跃识别**；busy 时拒绝 [startUtterance]。
 */
class RealtimeTranscribeClient(
    private val scope: CoroutineScope,
    private val listener: Listener,
    private val httpClient: OkHttpClient = defaultHttpClient(),
    private val options: Options = Options(),
) {

    /**
     * Most callbacks are made after `lock` is released; those raised from inside locked code are
     * posted through scope.launch instead. utteranceId in onError is null when no utterance can be
     * identified.
     */
    interface Listener {
        fun onConnectionChanged(connected: Boolean) {}
        fun onPartial(utteranceId: String, text: String)
        fun onFinal(utteranceId: String, text: String)
        fun onCancelled(utteranceId: String)
        fun onError(utteranceId: String?, errorCode: String, message: String?)
    }

    /**
     * maxPreReadySamples 80_000 at SAMPLE_RATE 16_000 is 5 seconds of audio; heartbeatIntervalMs
     * is the pause between application-level heartbeat messages.
     */
    data class Options(
        /** 建连后、开始前允许缓冲的最大采样点数（约 5s 音频）。 */
        val maxPreReadySamples: Int = 80_000,
        /** 心跳间隔（毫秒）。 */
        val heartbeatIntervalMs: Long = 10_000L,
    )

    /**
     * Holds a private copy of one frame's PCM bytes, so the caller may reuse its buffer after
     * pushPcm returns.
     */
    private data class PendingFrame(val pcm: ByteArray, val sampleCount: Int)

    /**
     * This class sets Starting on creation, moves Starting to Streaming on ready, sets Ending in
     * endUtterance and Cancelling on cancel or buffer overflow; a non-Idle phase blocks a new
     * startUtterance.
     */
    private enum class Phase {
        Idle,
        Starting,
        Streaming,
        Ending,
        Cancelling,
    }

    /**
     * Mutable fields are changed only while holding `lock`; sequence and nextStartSample advance
     * once per sent audio frame, and nextStartSample becomes the endSample of the end message.
     */
    private data class ActiveUtterance(
        val utteranceId: String,
        val startMessageId: String,
        var phase: Phase,
        var ready: Boolean = false,
        var endRequested: Boolean = false,
        var cancelRequested: Boolean = false,
        var sequence: Int = 0,
        var nextStartSample: Long = 0L,
        val preReadyBuffer: ArrayDeque<PendingFrame> = ArrayDeque(),
        var preReadySamples: Int = 0,
        var endMessageId: String? = null,
        var cancelMessageId: String? = null,
    )

    /**
     * Guards webSocket, openingWs, connected, connecting, currentUid, pendingStart, heartbeatJob,
     * wsSessionId and the mutable fields of the active utterance.
     */
    private val lock = Any()

    /**
     * webSocket is the socket whose onOpen has run; openingWs is a handshake still in progress.
     * Callbacks from any other socket are treated as stale.
     */
    private var webSocket: WebSocket? = null
    private var openingWs: WebSocket? = null
    private var connected = false
    private var connecting = false
    /**
     * Last non-blank uid passed in; startUtterance reuses it when it must open a connection
     * itself.
     */
    private var currentUid: String = ""
    /**
     * Utterance whose start message waits for onOpen; cleared together with active so a cancelled
     * utterance never gets its start sent later.
     */
    private var pendingStart: ActiveUtterance? = null

    /**
     * Atomic so pushPcm and handleText can read the current utterance without the lock; decisions
     * that change state re-read it under `lock`.
     */
    private var active = AtomicReference<ActiveUtterance?>(null)

    /**
     * Set by disconnect and reset by markConnectingLocked; onSocketGone uses it to decide whether
     * a dropped socket is reported as an error.
     */
    private val intentionalClose = AtomicBoolean(false)
    private var heartbeatJob: Job? = null

    /** 最近一次服务端事件携带的 sessionId。 */
    private var wsSessionId: String? = null

    fun isConnected(): Boolean = synchronized(lock) { connected }

    /** 预建连（可选）。出错通过 [Listener.onError] 返回。 */
    fun ensureConnected(uid: String) {
        // markConnectingLocked returns null when a socket is already open or opening, so at most
        // one handshake is started; openSocket runs after the lock is released and takes it
        // itself.
        val uidToOpen = synchronized(lock) { markConnectingLocked(uid) } ?: return
        openSocket(uidToOpen)
    }

    /** 断开连接并清空当前识别（不发送 cancel/end）。 */
    fun disconnect() {
        // Since webSocket and openingWs are nulled below, the later onClosed or onFailure for
        // these sockets is seen as stale by onSocketGone, so the onConnectionChanged(false) at the
        // end is the only notification.
        intentionalClose.set(true)
        synchronized(lock) {
            stopHeartbeatLocked()
            // cancel aborts a handshake in progress; the open socket is closed with normal closure
            // code 1000.
            openingWs?.cancel()
            openingWs = null
            webSocket?.close(1000, "client_disconnect")
            webSocket = null
            connecting = false
            connected = false
            pendingStart = null
            active.set(null)
            wsSessionId = null
        }
        // Called even if no socket was ever open.
        listener.onConnectionChanged(false)
    }

    /** 本机开始一次识别（start → 等 ready → 推 PCM → end）。 */
    fun startUtterance(utteranceId: String = newUtteranceId()): Boolean {
        // Throws IllegalArgumentException on a malformed id before any state is touched.
        require(UTTERANCE_ID_REGEX.matches(utteranceId)) { "utteranceId must be 1..64 [A-Za-z0-9_-]" }
        val cur = ActiveUtterance(
            utteranceId = utteranceId,
            startMessageId = newMessageId(),
            phase = Phase.Starting,
        )
        val shouldConnect: String?
        synchronized(lock) {
            val existing = active.get()
            // One utterance at a time: any existing utterance whose phase is not Idle makes this
            // call return false without side effects.
            if (existing != null && existing.phase != Phase.Idle) {
                Timber.tag(TAG).w(
                    "start rejected: busy phase=${existing.phase}${existing.utteranceId}",
                )
                return false
            }
            // Set before the start is sent, so replies that carry this utteranceId already match
            // the active utterance.
            active.set(cur)
            if (connected) {
                pendingStart = null
                sendTextLocked(
                    RealtimeTranscribeMessages.buildStart(
                        messageId = cur.startMessageId,
                        utteranceId = cur.utteranceId,
                    ),
                )
                shouldConnect = null
            } else {
                // The start is sent later by sendPendingStartLocked from onOpen; if a handshake is
                // already running, markConnectingLocked returns null and that handshake delivers
                // it.
                pendingStart = cur
                shouldConnect = markConnectingLocked(currentUid)
            }
        }
        shouldConnect?.let { openSocket(it) }
        return true
    }

    /**
     * Must be called with `lock` held; a blank uid keeps the previous currentUid. Clearing
     * intentionalClose makes a later unplanned drop count as an error.
     */
    private fun markConnectingLocked(uid: String): String? {
        if (uid.isNotBlank()) currentUid = uid
        if (connected || connecting) return null
        connecting = true
        intentionalClose.set(false)
        return currentUid
    }

    /** 推 PCM16 LE 单声道；内部分配 sequence/startSample。 */
    fun pushPcm(pcmLittleEndian: ByteArray, sampleCount: Int) {
        // Zero or negative counts are silently ignored; larger counts must fit MAX_FRAME_SAMPLES
        // and supply 2 bytes per sample, e.g. 1_600 samples need exactly 3_200 bytes.
        if (sampleCount <= 0) return
        require(sampleCount in 1..MAX_FRAME_SAMPLES) { "sampleCount out of range: $sampleCount" }
        require(pcmLittleEndian.size == sampleCount * 2) { "PCM bytes must be sampleCount*2" }

        // Lock-free early exit; the checks below repeat it under the lock because another thread
        // may replace or clear the utterance in between.
        val cur = active.get() ?: return
        if (cur.cancelRequested) return

        synchronized(lock) {
            val now = active.get() ?: return
            if (now.utteranceId != cur.utteranceId) return
            if (now.phase == Phase.Cancelling || now.phase == Phase.Idle) return
            // Once ready and end has been requested, the end message is already out, so later
            // audio is dropped; before ready, audio is still buffered and goes out ahead of the
            // deferred end.
            if (now.endRequested && now.ready) return
            if (!now.ready) {
                // Example: 79_000 buffered plus a 1_600-sample frame gives 80_600 > 80_000, so
                // this frame is dropped and the utterance is cancelled and reported as
                // start_timeout.
                val nextSamples = now.preReadySamples + sampleCount
                if (nextSamples > options.maxPreReadySamples) {
                    Timber.tag(TAG).w(
                        "",
                        "pre-ready buffer overflow utt=${now.utteranceId} " +
                            "startMessageId=${now.startMessageId} sessionId=$wsSessionId " +
                            "bufferedSamples=${now.preReadySamples}+$sampleCount max=${options.maxPreReadySamples} " +
                            "connected=$connected connecting=$connecting",
                    )
                    failAndCancelLocked(now, "start_timeout", "Audio buffered before ready exceeded limit; retry")
                    return
                }
                now.preReadyBuffer.addLast(PendingFrame(pcmLittleEndian.copyOf(), sampleCount))
                now.preReadySamples = nextSamples
                Timber.tag(TAG).d(
                    "",
                    "audio buffer(pre-ready) utt=${now.utteranceId} sampleCount=$sampleCount " +
                        "bytes=${pcmLittleEndian.size} bufferedSamples=${now.preReadySamples} " +
                        "frames=${now.preReadyBuffer.size}",
                )
                return
            }
            // After ready, frames are sent at once with the next sequence number.
            sendAudioFrameLocked(now, pcmLittleEndian, sampleCount)
        }
    }

    /** 本机结束识别。 */
    fun endUtterance() {
        // A second call, or a call after cancel, does nothing. Before ready, only the flag and
        // phase are set; onReady then flushes buffered audio and sends the end.
        synchronized(lock) {
            val now = active.get() ?: return
            if (now.cancelRequested) return
            if (now.endRequested) return
            now.endRequested = true
            now.phase = Phase.Ending
            if (now.ready) {
                flushEndLocked(now)
            }
        }
    }

    /** 取消当前识别。 */
    fun cancelUtterance() {
        synchronized(lock) {
            val now = active.get() ?: return
            if (now.phase == Phase.Idle) return
            // Buffered audio is discarded so nothing more is sent for this utterance.
            now.cancelRequested = true
            now.phase = Phase.Cancelling
            now.preReadyBuffer.clear()
            now.preReadySamples = 0
            now.cancelMessageId = newMessageId()
            // When connected, the utterance stays active until the server answers with cancelled
            // (or final), which clears it; offline it is cleared here and onCancelled is posted
            // through scope.
            if (connected) {
                sendTextLocked(
                    RealtimeTranscribeMessages.buildCancel(
                        messageId = now.cancelMessageId!!,
                        utteranceId = now.utteranceId,
                    ),
                )
            } else {
                clearActiveLocked()
                scope.launch {
                    listener.onCancelled(now.utteranceId)
                }
            }
        }
    }

    fun onTextMessageForTest(raw: String) {
        handleText(raw)
    }

    /**
     * Reproduces onOpen's state changes for tests, without the heartbeat or the connection
     * callback.
     */
    fun attachOpenSocketForTest(ws: WebSocket) {
        synchronized(lock) {
            webSocket = ws
            connected = true
            connecting = false
            intentionalClose.set(false)
            sendPendingStartLocked()
        }
    }

    /** 单测：模拟建连前 queue start，onOpen 后自动发 start。 */
    fun queueStartDisconnectedForTest(utteranceId: String): Boolean {
        require(UTTERANCE_ID_REGEX.matches(utteranceId)) { "utteranceId must be 1..64 [A-Za-z0-9_-]" }
        synchronized(lock) {
            if (connected || connecting) return false
            val existing = active.get()
            if (existing != null && existing.phase != Phase.Idle) return false
            val cur = ActiveUtterance(
                utteranceId = utteranceId,
                startMessageId = newMessageId(),
                phase = Phase.Starting,
            )
            active.set(cur)
            pendingStart = cur
            return true
        }
    }

    /**
     * Builds the handshake request and starts an asynchronous connect; runs without `lock` held
     * and takes it only around state changes.
     */
    private fun openSocket(uid: String) {
        val token = TokenManager.getToken().orEmpty()
        // Without a token no socket is opened: connecting is reset so a later call can retry,
        // authentication_required is reported for the current utterance id (possibly null), and
        // the utterance is dropped.
        if (token.isEmpty()) {
            synchronized(lock) {
                connecting = false
                openingWs = null
            }
            listener.onError(active.get()?.utteranceId, "authentication_required", "Missing token")
            clearActive()
            return
        }
        val base = normalizeWsHandshakeBase("")
        // uid and token go in the query string URL-encoded, giving base +
        // "/v2/ws/streaming-recognize?uid=<uid>&token=<token>"; the uid pair is left out when uid
        // is blank.
        val encodedToken = URLEncoder.encode(token, "UTF-8")
        val url =
            buildString {
                append(base)
                append("/v2/ws/streaming-recognize?")
                if (uid.isNotBlank()) {
                    append("uid=")
                    append(URLEncoder.encode(uid, "UTF-8"))
                    append("&")
                }
                append("token=")
                append(encodedToken)
            }
        val origin = originForWebSocketHandshake(base)
        Timber.tag(TAG).d("connecting…")
        val request =
            Request.Builder()
                .url(url)
                .header("Origin", origin)
                .build()

        // newWebSocket returns at once; the handshake and all callbacks below run later on OkHttp
        // threads, possibly before this method reaches its final block.
        val ws = httpClient.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    synchronized(lock) {
                        // A different socket is the one being opened, so this one is closed as
                        // stale and leaves state untouched.
                        if (openingWs != null && openingWs !== webSocket) {
                            Timber.tag(TAG).d("onOpen ignore: not the opening socket")
                            webSocket.close(1000, "stale_open")
                            return
                        }
                        // A newer open socket replaces an older current one, which is closed with
                        // code 1000.
                        val previous = this@RealtimeTranscribeClient.webSocket
                        if (previous != null && previous !== webSocket) {
                            Timber.tag(TAG).d("onOpen replace previous socket")
                            previous.close(1000, "replaced")
                        }
                        openingWs = null
                        this@RealtimeTranscribeClient.webSocket = webSocket
                        connected = true
                        connecting = false
                        // The session id is reset per connection and filled in again from the next
                        // server event that carries one.
                        wsSessionId = null
                        RealtimeTranscribeWireLog.d(
                            "lifecycle onOpen code=${response.code} sessionId=null wireTag=RealtimeTranscribeWire",
                        )
                        // Heartbeat starts before the queued start goes out; both happen under the
                        // same lock hold, so pushPcm or cancel cannot interleave.
                        startHeartbeatLocked(webSocket)
                        sendPendingStartLocked()
                    }
                    listener.onConnectionChanged(true)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    handleText(text)
                }

                // Binary frames are decoded as UTF-8 and handled like text; empty frames are
                // dropped.
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    if (bytes.size > 0) {
                        handleText(bytes.utf8())
                    }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close frame so the closing handshake completes and
                    // onClosed follows.
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    RealtimeTranscribeWireLog.d("lifecycle onClosed code=$code reason=$reason sessionId=$wsSessionId")
                    onSocketGone(webSocket, "closed")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Staleness only picks the log level here; onSocketGone makes its own
                    // current/opening check.
                    val stale = synchronized(lock) { webSocket !== this@RealtimeTranscribeClient.webSocket && webSocket !== openingWs }
                    if (stale) {
                        RealtimeTranscribeWireLog.d(
                            "lifecycle onFailure stale sessionId=$wsSessionId " +
                                "http=${response?.code}: ${t.message}",
                        )
                    } else {
                        RealtimeTranscribeWireLog.e(
                            "lifecycle onFailure sessionId=$wsSessionId http=${response?.code}: ${t.message}",
                            t,
                        )
                    }
                    onSocketGone(webSocket, "failure")
                }
            },
        )
        // By now onOpen may already have run. If it made ws current, nothing is pending; if a
        // connection is still being made and none is open, ws is recorded as the opening socket;
        // otherwise disconnect or another socket won, and ws is cancelled.
        synchronized(lock) {
            when {
                webSocket === ws -> openingWs = null
                connecting && (!connected || webSocket === ws) -> openingWs = ws
                else -> {
                    Timber.tag(TAG).d(
                        "",
                        "openSocket abort: connecting=$connecting connected=$connected",
                    )
                    ws.cancel()
                }
            }
        }
    }

    /**
     * Handles close or failure of a socket: updates connection state, drops the utterance when
     * appropriate and reports the loss to the listener outside the lock.
     */
    private fun onSocketGone(socket: WebSocket, why: String) {
        // Read before taking the lock; disconnect sets it before taking the lock, so an
        // intentional close is seen here.
        val intentional = intentionalClose.get()
        var shouldNotifyDisconnect = false
        var staleToIgnore: ActiveUtterance? = null
        synchronized(lock) {
            val isCurrent = webSocket === socket
            val isOpening = openingWs === socket
            if (!isCurrent && !isOpening) {
                Timber.tag(TAG).d("ignore stale socket $why (not current/opening)")
                return
            }
            // A failing handshake leaves the opening slot; connecting is cleared in both cases so
            // a later start can reconnect.
            if (isOpening) {
                openingWs = null
            }
            if (isCurrent) {
                stopHeartbeatLocked()
                webSocket = null
                connected = false
                wsSessionId = null
            }
            connecting = false
            // A failed handshake notifies only when no other socket is open, so losing a backup
            // handshake does not report a disconnect.
            shouldNotifyDisconnect = isCurrent || (isOpening && webSocket == null)
            val cur = active.get()
            // Captured before clearing so the error below can still name the utterance that was
            // cut off.
            staleToIgnore = cur
            if (shouldNotifyDisconnect) {
                if (!intentional && cur != null && cur.phase != Phase.Idle) {
                    clearActiveLocked()
                } else if (intentional) {
                    clearActiveLocked()
                }
            }
        }
        if (shouldNotifyDisconnect) {
            listener.onConnectionChanged(false)
            // An unplanned loss during an utterance is reported as unexpected_upstream_end; with
            // no utterance the let block does nothing.
            if (!intentional && staleToIgnore?.phase != Phase.Idle) {
                staleToIgnore?.let { cur ->
                    listener.onError(cur.utteranceId,"unexpected_upstream_end", "WebSocket $why during utterance",)
                }
            }
        }
    }

    /**
     * Parses one server frame and routes it; frames that fail to parse are logged and dropped.
     */
    private fun handleText(raw: String) {
        logWsIn(raw)
        val event = RealtimeTranscribeMessages.parseServerEvent(raw)
        if (event == null) {
            RealtimeTranscribeWireLog.w("WS← parse_fail len=${raw.length}")
            return
        }
        event.sessionId?.let { sid ->
            synchronized(lock) { wsSessionId = sid }
        }
        // Only events with the OK action or "failed" are processed; any other action is ignored
        // after the session id is recorded.
        if (event.action != RealtimeTranscribeMessages.ACTION_OK && event.action != "failed") {
            return
        }
        val cur = active.get()
        val uttId = event.utteranceId
        // Events for another utterance are dropped; events without an utteranceId are applied to
        // the current one.
        if (uttId != null && cur != null && uttId != cur.utteranceId) {
            Timber.tag(TAG).d(
                "ignore stale event=${event.event}$uttId active=${cur.utteranceId}",
            )
            return
        }
        when (event.event) {
            "ready" -> onReady(event)
            "partial" -> {
                val targetUttId = uttId ?: cur?.utteranceId ?: return
                // Partials for an utterance being cancelled are suppressed.
                if (cur?.cancelRequested == true) return
                listener.onPartial(targetUttId, event.text.orEmpty())
            }
            "final" -> {
                val targetUttId = uttId ?: cur?.utteranceId ?: return
                // A final arriving after cancel only clears the utterance; neither onFinal nor
                // onCancelled is called.
                if (cur?.cancelRequested == true) {
                    synchronized(lock) {
                        if (active.get()?.utteranceId == targetUttId) {
                            clearActiveLocked()
                        }
                    }
                    return
                }
                // finalFlag false is treated as a partial; a missing flag counts as final.
                if (event.finalFlag == false) {
                    listener.onPartial(targetUttId, event.text.orEmpty())
                    return
                }
                // Cleared before onFinal so the listener can call startUtterance from the callback
                // without being rejected as busy.
                synchronized(lock) {
                    if (active.get()?.utteranceId == targetUttId) {
                        clearActiveLocked()
                    }
                }
                listener.onFinal(targetUttId, event.text.orEmpty())
            }
            "cancelled" -> {
                val targetUttId = uttId ?: cur?.utteranceId ?: return
                synchronized(lock) {
                    if (active.get()?.utteranceId == targetUttId) {
                        clearActiveLocked()
                    }
                }
                listener.onCancelled(targetUttId)
            }
            "error" -> {
                val code = event.errorCode ?: "upstream_error"
                val targetUttId = uttId ?: cur?.utteranceId
                // Terminal codes clear the matching utterance, or whatever is active when no id is
                // known; non-terminal codes keep the utterance running. The listener hears every
                // error.
                if (isTerminalError(code)) {
                    synchronized(lock) {
                        if (targetUttId != null && active.get()?.utteranceId == targetUttId) {
                            clearActiveLocked()
                        } else if (targetUttId == null) {
                            clearActiveLocked()
                        }
                    }
                }
                listener.onError(targetUttId, code, event.message)
            }
            else -> {
                // 未知事件但 action 为 failed 时按错误上报
                if (event.action == "failed") {
                    // Unknown events with action failed clear the active utterance only when the
                    // target id matches it; a non-terminal code with no id clears nothing.
                    val code = event.errorCode ?: "upstream_error"
                    val targetUttId = uttId ?: cur?.utteranceId
                    if (isTerminalError(code) || targetUttId != null) {
                        synchronized(lock) {
                            if (targetUttId != null && active.get()?.utteranceId == targetUttId) {
                                clearActiveLocked()
                            }
                        }
                    }
                    listener.onError(targetUttId, code, event.message)
                }
            }
        }
    }

    /**
     * While cancelling, the buffer is dropped and ready stays false, so no audio goes out.
     * Otherwise Ending stays Ending, buffered frames go out in arrival order, and a deferred end
     * follows, so endSample equals the total samples sent.
     */
    private fun onReady(event: RealtimeTranscribeMessages.ServerEvent) {
        synchronized(lock) {
            val cur = active.get() ?: return
            if (event.utteranceId != null && event.utteranceId != cur.utteranceId) return
            if (cur.cancelRequested) {
                cur.preReadyBuffer.clear()
                cur.preReadySamples = 0
                return
            }
            cur.ready = true
            if (cur.phase == Phase.Starting) {
                cur.phase = Phase.Streaming
            }
            RealtimeTranscribeWireLog.d(
                "lifecycle ready utt=${cur.utteranceId} flushFrames=${cur.preReadyBuffer.size}",
            )
            flushPreReadyBufferLocked(cur)
            if (cur.endRequested) {
                flushEndLocked(cur)
            }
        }
    }

    /**
     * Sent only if the queued utterance is still active; one cancelled or replaced while
     * connecting is dropped.
     */
    private fun sendPendingStartLocked() {
        val queued = pendingStart
        pendingStart = null
        if (queued != null) {
            val cur = active.get()
            if (cur?.utteranceId == queued.utteranceId) {
                sendTextLocked(
                    RealtimeTranscribeMessages.buildStart(
                        messageId = queued.startMessageId,
                        utteranceId = queued.utteranceId,
                    ),
                )
            }
        }
    }

    /**
     * Drained first in, first out so sequence numbers and startSample values follow recording
     * order.
     */
    private fun flushPreReadyBufferLocked(cur: ActiveUtterance) {
        while (cur.preReadyBuffer.isNotEmpty()) {
            val frame = cur.preReadyBuffer.removeFirst()
            sendAudioFrameLocked(cur, frame.pcm, frame.sampleCount)
        }
        cur.preReadySamples = 0
    }

    /**
     * Without an open socket the frame is dropped, not queued, and counters do not move. Example
     * with 1_600-sample frames: sequence 0 starts at 0, 1 at 1_600, 2 at 3_200, and the end
     * message then carries endSample 4_800.
     */
    private fun sendAudioFrameLocked(cur: ActiveUtterance, pcm: ByteArray, sampleCount: Int) {
        val ws = webSocket
        if (ws == null || !connected) {
            Timber.tag(TAG).w(
                "",
                "audio push skip(no ws) utt=${cur.utteranceId} seq=${cur.sequence} " +
                    "sampleCount=$sampleCount connected=$connected",
            )
            return
        }
        // NO_WRAP keeps the Base64 text free of line breaks inside the JSON value.
        val b64 = Base64.encodeToString(pcm, Base64.NO_WRAP)
        val json =
            RealtimeTranscribeMessages.buildAudio(
                messageId = newMessageId(),
                utteranceId = cur.utteranceId,
                sequence = cur.sequence,
                startSample = cur.nextStartSample,
                sampleCount = sampleCount,
                contentBase64 = b64,
            )
        // The counters advance even if send returns false; the result is only logged.
        logWsOut("audio", json, ws.send(json))
        cur.sequence++
        cur.nextStartSample += sampleCount.toLong()
    }

    private fun flushEndLocked(cur: ActiveUtterance) {
        // The end messageId is created once and reused if end is sent again for this utterance.
        val messageId = cur.endMessageId ?: newMessageId().also { cur.endMessageId = it }
        sendTextLocked(
            RealtimeTranscribeMessages.buildEnd(
                messageId = messageId,
                utteranceId = cur.utteranceId,
                endSample = cur.nextStartSample,
            ),
        )
    }

    /**
     * Unlike cancelUtterance, the utterance is cleared at once even when connected, and the error
     * is posted through scope rather than called under the lock.
     */
    private fun failAndCancelLocked(cur: ActiveUtterance, errorCode: String, message: String) {
        cur.cancelRequested = true
        cur.phase = Phase.Cancelling
        cur.preReadyBuffer.clear()
        cur.preReadySamples = 0
        if (connected) {
            cur.cancelMessageId = newMessageId()
            sendTextLocked(
                RealtimeTranscribeMessages.buildCancel(
                    messageId = cur.cancelMessageId!!,
                    utteranceId = cur.utteranceId,
                ),
            )
        }
        clearActiveLocked()
        scope.launch {
            listener.onError(cur.utteranceId, errorCode, message)
        }
    }

    /**
     * With no socket the message is dropped; the send result is only logged.
     */
    private fun sendTextLocked(text: String) {
        val ws = webSocket
        val sendOk = ws?.send(text) == true
        logWsOut(kindFromOutboundJson(text), text, sendOk)
    }

    /**
     * Sends a heartbeat at once and then every heartbeatIntervalMs. The loop ends when its socket
     * is no longer current, the connection is down or send fails; the check and send share one
     * lock hold.
     */
    private fun startHeartbeatLocked(ws: WebSocket) {
        stopHeartbeatLocked()
        heartbeatJob =
            scope.launch {
                while (isActive) {
                    val messageId = newMessageId()
                    val json = RealtimeTranscribeMessages.buildHeartbeat(messageId)
                    val sendOk =
                        synchronized(lock) {
                            if (!connected || webSocket !== ws) {
                                false
                            } else {
                                ws.send(json)
                            }
                        }
                    logWsOut("heartbeat", json, sendOk)
                    if (!sendOk) {
                        Timber.tag(TAG).w(
                            "heartbeat skip/fail messageId=$messageId (socket replaced or down)",
                        )
                        break
                    }
                    delay(options.heartbeatIntervalMs)
                }
            }
    }

    private fun logWsOut(kind: String, body: String, sendOk: Boolean) {
        RealtimeTranscribeWireLog.chunked("$kind sendOk=$sendOk", body)
    }

    private fun logWsIn(body: String) {
        RealtimeTranscribeWireLog.chunked("", body)
    }

    /**
     * Maps the outbound action to a short log label; unparseable JSON or a missing action gives
     * "text", an unknown action is used as is.
     */
    private fun kindFromOutboundJson(json: String): String {
        val action = runCatching { JSONObject(json).optString("action", "") }.getOrDefault("")
        return when (action) {
            "heartbeat" -> "heartbeat"
            "realtime_transcribe_start" -> "start"
            "realtime_transcribe" -> "audio"
            "realtime_transcribe_end" -> "end"
            "realtime_transcribe_cancel" -> "cancel"
            else -> action.ifBlank { "text" }
        }
    }

    private fun stopHeartbeatLocked() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun clearActive() {
        synchronized(lock) { clearActiveLocked() }
    }

    /**
     * Clears both references so a queued start for the dropped utterance is never sent.
     */
    private fun clearActiveLocked() {
        active.set(null)
        pendingStart = null
    }

    companion object {
        private const val TAG = "RealtimeTranscribe"

        /**
         * At 16_000 samples per second, MAX_FRAME_SAMPLES 1_600 is 100 ms of audio and the default
         * pre-ready limit 80_000 is 5 s.
         */
        const val SAMPLE_RATE = 16_000

        /** 每 100ms 最多 1600 采样点。 */
        const val MAX_FRAME_SAMPLES = 1_600

        /** 本机单次识别最长保持时长（毫秒）。 */
        const val MAX_HOLD_MS = 55_000L

        private val UTTERANCE_ID_REGEX = Regex("")

        /** 终止性 error：收到后清除当前识别。 */
        private val TERMINAL_ERROR_CODES =
            setOf(
                "start_failed",
                "start_timeout",
                "service_busy",
                "duration_limit",
                "finish_timeout",
                "upstream_error",
                "unexpected_upstream_end",
                "invalid_request",
                "authentication_required",
                "unsupported_audio_format",
                "invalid_pre_skip",
                "transcription_busy",
                "utterance_not_active",
                "audio_not_accepted",
            )

        /**
         * Terminal if listed or prefixed with invalid_audio or audio_; e.g. "audio_overflow" is
         * terminal by prefix, while "rate_limited" is not.
         */
        fun isTerminalError(code: String): Boolean {
            val known = TERMINAL_ERROR_CODES.contains(code)
            val prefixed = code.startsWith("invalid_audio") || code.startsWith("audio_")
            return known || prefixed
        }

        /**
         * A UUID without hyphens is 32 hex characters, so take(32) keeps all of them.
         */
        fun newUtteranceId(): String = UUID.randomUUID().toString().replace("-", "").take(32)

        fun newMessageId(): String = UUID.randomUUID().toString()

        /**
         * Read and write timeouts of 0 disable them for a long-lived socket; OkHttp's 20 s ping
         * frames run separately from the JSON heartbeat.
         */
        fun defaultHttpClient(): OkHttpClient =
            OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build()

        /** 把配置的 base 规范化为 WebSocket 握手地址；为空时用默认地址。 */
        fun normalizeWsHandshakeBase(raw: String): String {
            val s = raw.trim().trimEnd(*charArrayOf())
            if (s.isEmpty()) return ApiConfig.WS_URL
            val lower = s.lowercase(Locale.US)
            val host = stripAfterScheme(s)
            return when {
                lower.startsWith("https://") -> "" + host
                lower.startsWith("http://") -> "" + host
                lower.startsWith("") || lower.startsWith("") -> s
                else -> "" + s
            }
        }

        /** 由握手 base 推出 `Origin` 头。 */
        fun originForWebSocketHandshake(wsBase: String): String {
            val s = wsBase.trim().trimEnd(*charArrayOf())
            val lower = s.lowercase(Locale.US)
            val host = stripAfterScheme(s)
            return if (
                lower.startsWith("") ||
                lower.startsWith("https://")
            ) {
                "https://$host"
            } else if (
                lower.startsWith("") ||
                lower.startsWith("http://")
            ) {
                "http://$host"
            } else {
                "https://$host"
            }
        }

        private fun stripAfterScheme(url: String): String {
            val index = url.indexOf("://")
            return if (index >= 0) url.substring(index + 3) else url
        }
    }
}
