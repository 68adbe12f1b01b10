/*
 * Keeps one OkHttp WebSocket open to the streaming-recognize endpoint and runs a JSON conversation
 * protocol over it, reporting events to a WebSocketManagerDelegate. connect() opens the socket.
 * onOpen marks the link live, starts the heartbeat and calls startConversation. The conversation
 * counts as initialized only when the server answers with initiation metadata or
 * conversation_resumed. Incoming text and binary frames go through handleMessage and
 * handleOkMessage, which update the shared flags and the resume id and token before notifying the
 * delegate, mostly through coroutines on the main dispatcher. Close, failure, send errors, a
 * received conversation_end and disconnect() each reset that same state, while a plain drop keeps
 * the resume id and token so resumeConversation can reuse them.
 */
package com.example.dymestyandroid.ai

import com.example.dymestyandroid.config.ApiConfig
import com.example.dymestyandroid.api.TokenManager
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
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

// WebSocket 管理器代理接口
interface WebSocketManagerDelegate {
    /**
     * Callbacks with an empty body are optional for implementers; didReceiveInterruption,
     * didConnect, didDisconnect, didInitializeConversation and didReceiveError must be overridden.
     * WebSocketManager posts every callback through its main-dispatcher scope except
     * didReceiveServerConversationEnd, which it calls directly on the thread that delivered the
     * frame.
     */
    fun didReceiveUserTranscript(transcript: String) {}
    fun didReceiveAgentResponse(response: String) {}
    /**
     * eventId is null when the audio_event has no event_id or its value is -1.
     */
    fun didReceiveAudio(audioBase64: String, eventId: Int?) {}
    fun didReceiveInterruption(eventId: Int?)
    fun didConnect()
    fun didDisconnect()
    fun didInitializeConversation(conversationId: String, audioFormat: String)
    fun didReceiveError(error: String)
    fun didReceiveAgentToolResponse(toolName: String, data: Map<String, Any>) {}
    /**
     * Receives the stored resume id and token, which keep their earlier values when a
     * conversation_connected frame omits them.
     */
    fun didConversationConnected(conversationId: String?, resumeToken: String?) {}
    /**
     * When the frame has no data object, remote arrives false, reason and message empty and code
     * -1.
     */
    fun didReceiveServerConversationEnd(remote: Boolean, reason: String?, code: Int?, message: String?) {}
    fun didConversationResumed(conversationId: String, audioFormat: String) {}
    /**
     * Fired for a failed frame whose code starts with resume_; message falls back to the frame's
     * error text only when data is missing.
     */
    fun didConversationResumeFailed(code: String?, message: String?) {}
}

// WebSocket 管理类
class WebSocketManager {
    /**
     * Maximum characters per log line in logWsPayload; a 4000-character payload is logged as parts
     * 1-1800, 1801-3600 and 3601-4000.
     */
    private val wsPayloadLogChunkSize = 1800
    companion object {
        /** 找到 `scheme://` 之后的主机与路径（避免误判 `https://api.x` 里的 `//`） */
        private fun stripAfterScheme(url: String): String {
            val i = url.indexOf("://")
            if (i < 0) return url
            return url.substring(i + 3)
        }

        /**
         * 生成握手用的 WebSocket 地址，传入地址为空时使用默认地址。
         */
        private fun normalizeWsHandshakeBase(raw: String): String {
            // Blank or whitespace-only input returns ApiConfig.WS_URL unchanged; connect() passes
            // "", so the handshake base is always that constant.
            val t = raw.trim()
            if (t.isEmpty()) {
                return ApiConfig.WS_URL
            }
            // The lowercase copy is used only for the prefix tests; rest and t keep the caller's
            // original case.
            val lower = t.lowercase(Locale.US)
            val rest = stripAfterScheme(t)
            return when {
                lower.startsWith("https://") -> "$rest"
                lower.startsWith("http://") -> "$rest"
                lower.startsWith("") -> t
                lower.startsWith("") -> t
                else -> "$t"
            }
        }

        /**
         * 根据握手地址生成 Origin 请求头。
         */
        private fun originForWebSocketHandshake(wsBase: String): String {
            // The host and path after "://" are reused unchanged and given an http or https scheme
            // to form the Origin header value.
            val t = wsBase.trim()
            val lower = t.lowercase(Locale.US)
            val rest = stripAfterScheme(t)
            return when {
                lower.startsWith("") -> "https://$rest"
                lower.startsWith("https://") -> "https://$rest"
                lower.startsWith("") -> "http://$rest"
                lower.startsWith("http://") -> "http://$rest"
                else -> "https://$rest"
            }
        }
    }

    /**
     * Read at the moment each callback fires, so replacing it mid-session sends later events to
     * the new delegate.
     */
    var delegate: WebSocketManagerDelegate? = null
    /**
     * Current socket; onClosed and onFailure compare against it to ignore callbacks from a
     * replaced socket, and every teardown path sets it to null.
     */
    private var webSocket: WebSocket? = null
    /**
     * Set true in onOpen or by an ok frame without data, false on every teardown; sendMessage,
     * sendAudio, resumeConversation and the heartbeat loop all gate on it.
     */
    internal var isConnected = false
    /**
     * Becomes true only after conversation_initiation_metadata or conversation_resumed; sendText
     * and the conversation_end in disconnect depend on it, and startConversation returns early
     * while it is true.
     */
    internal var isConversationInitialized = false
    private var conversationId: String? = null
    /**
     * Replaced by agent_output_audio_format on initiation or by user_input_audio_format on resume;
     * stays "pcm_16000" until one arrives.
     */
    private var audioFormat = "pcm_16000"
    /**
     * Re-entry guard set by startConversation so a second call before the server answers does
     * nothing; cleared by initiation metadata, conversation_resumed, conversation_end and every
     * teardown.
     */
    private var isRestartingConversation = false
    private var urlSession: OkHttpClient? = null
    private var client: OkHttpClient? = null
    /**
     * The resume id and token outlive socket drops. Only clearResumeContext resets them, reached
     * from disconnect when it sends conversation_end, from a received conversation_end, and from
     * clearResumeContextCache.
     */
    private var resumeConversationId: String? = null
    private var resumeToken: String? = null
    /**
     * Set by markConversationEndBeforeNextStart and consumed once by the next startConversation
     * that gets past its guards.
     */
    private var preStartConversationEnd: PendingConversationEnd? = null
    
    /**
     * Shared across connections and never reset, so ids keep rising: the first message is "msg-1",
     * the next "msg-2".
     */
    private val messageIdCounter = AtomicInteger(0)

    /**
     * agentId passed to the startConversation call launched from onOpen; every teardown path sets
     * it back to null.
     */
    private var pendingAgentId: String? = null
    /**
     * Last non-null event_id seen on an incoming audio chunk; left unchanged when a chunk has
     * none.
     */
    private var currentAudioEventId: Int? = null
    private val heartbeatIntervalMs = 10_000L // 每10秒发送一次心跳
    /**
     * Loop launched by startHeartbeat; stopHeartbeat cancels and clears it.
     */
    private var heartbeatJob: Job? = null
    /**
     * Dispatchers.Main makes the posted delegate callbacks run on the Android main thread, and
     * SupervisorJob keeps one failing child from cancelling the rest of the scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())


    // 鉴权 token 从 TokenManager 获取
    private val authToken: String
        get() = TokenManager.getToken() ?: ""
    
    fun isConnected(): Boolean = isConnected

    fun isConversationInitialized(): Boolean = isConversationInitialized

    /**
     * Returns right away; the outcome arrives later through the listener. An existing connection
     * is torn down first through disconnect(), which sends conversation_end if a conversation is
     * initialized. Each call builds a new OkHttpClient with no read or write timeout, a 10 s
     * connect timeout and a 20 s protocol ping that runs alongside the 10 s JSON heartbeat.
     */
    fun connect(uid: String, agentId: String? = null) {
        Timber.Forest.tag("WebSocket").d("")
        Timber.Forest.tag("WebSocket").d("$isConnected, isConversationInitialized=${isConversationInitialized}")

        pendingAgentId = agentId

        if (isConnected) {
            Timber.Forest.tag("WebSocket").d("检测到已有连接，先断开")
            disconnect()
        }
        
        // With "" as input this is always ApiConfig.WS_URL.
        val wsBase = normalizeWsHandshakeBase("")
        // The token is URL-encoded as UTF-8 so characters such as + or & cannot split the query;
        // uid is inserted as given.
        val urlString = "$wsBase/v2/ws/streaming-recognize?uid=$uid&token=${URLEncoder.encode(authToken, "UTF-8")}"

                
        val origin = originForWebSocketHandshake(wsBase)
        Timber.Forest.tag("WebSocket").d("握手: wsBase=$wsBase, Origin=$origin")
        
        // 创建 OkHttpClient
        client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)  // 无限制（设为 0）
            .writeTimeout(0, TimeUnit.MILLISECONDS)  // 无限制（设为 0）
            .connectTimeout(10, TimeUnit.SECONDS)  // 连接超时
            .pingInterval(20, TimeUnit.SECONDS)  // WebSocket ping 间隔
            .build()
        
        // 创建请求，添加 Origin 请求头
        val request = Request.Builder()
            .url(urlString)
            .header("Origin", origin)
            .build()
        
        // WebSocket 监听器
        webSocket = client?.newWebSocket(request, object : WebSocketListener() {
            // Runs on an OkHttp thread. The flags are set here, before the main-thread coroutine
            // is launched, so startConversation already sees isConnected true when it calls
            // sendMessage.
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val openTime = System.currentTimeMillis()
                Timber.Forest.tag("WebSocket").d("✅ ========== WebSocket 连接成功 ==========")
                Timber.Forest.tag("WebSocket").d("$openTime")
                Timber.Forest.tag("WebSocket").d("✅ Response Code: ${response.code}")
                Timber.Forest.tag("WebSocket").d("✅ Response Message: ${response.message}")
                Timber.Forest.tag("WebSocket").d("✅ Response Headers: ${response.headers}")
                
                this@WebSocketManager.isConnected = true
                this@WebSocketManager.isConversationInitialized = false
                Timber.Forest.tag("WebSocket").d("$isConnected, isConversationInitialized=${isConversationInitialized}")
                
                // 启动心跳机制
                startHeartbeat()
                Timber.Forest.tag("WebSocket").d("✅ 心跳已启动")
                
                // 通知 delegate（连接成功，但对话尚未初始化）
                scope.launch {
                    // didConnect runs before startConversation in the same coroutine; the
                    // isConversationInitialized check skips the start if initiation metadata was
                    // handled between onOpen and this coroutine running.
                    delegate?.didConnect()
                    if (!this@WebSocketManager.isConversationInitialized) {
                        startConversation(pendingAgentId)
                    }
                }
            }
            
            // Text frames and non-empty binary frames end up in the same handleMessage, which runs
            // on OkHttp's reader thread.
            override fun onMessage(webSocket: WebSocket, text: String) {
                val receiveTime = System.currentTimeMillis()
                Timber.Forest.tag("WebSocket").d("📥 ========== 收到文本消息 ==========")
                Timber.Forest.tag("WebSocket").d("$receiveTime")
                Timber.Forest.tag("WebSocket").d("${text.length}")
                logWsPayload("", text)
                handleMessage(text)
            }
            
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // 尝试将二进制消息解析为文本
                if (bytes.size > 0) {
                    val receiveTime = System.currentTimeMillis()
                    Timber.Forest.tag("WebSocket").d("📥 ========== 收到二进制消息 ==========")
                    Timber.Forest.tag("WebSocket").d("$receiveTime")
                    Timber.Forest.tag("WebSocket").d("${bytes.size}")
                    // Decoded as UTF-8 so JSON carried in a binary frame is handled exactly like a
                    // text frame; empty binary frames are dropped without logging.
                    val text = bytes.utf8()
                    logWsPayload("📥 RX(BIN->TXT)", text)
                    handleMessage(text)
                }
            }
            
            // The guard returns only when a different, non-null socket is current. When webSocket
            // is already null, for example after disconnect() or after an earlier teardown, this
            // cleanup still runs and didDisconnect is still posted.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // 已被重连替换的旧连接，其关闭回调不再影响当前连接
                if (this@WebSocketManager.webSocket.let { it != null && it !== webSocket }) return
                val closeTime = System.currentTimeMillis()
                Timber.Forest.tag("WebSocket").d("🔴 ========== WebSocket 连接已关闭 ==========")
                Timber.Forest.tag("WebSocket").d("$closeTime")
                Timber.Forest.tag("WebSocket").d("$code")
                Timber.Forest.tag("WebSocket").d("$reason")
                Timber.Forest.tag("WebSocket").d("$isConnected, isConversationInitialized=${isConversationInitialized}")
                
                // 清除心跳定时器
                pendingAgentId = null
                // Stops the heartbeat loop; resumeConversationId and resumeToken are left in place
                // so the conversation can be resumed on a new socket.
                stopHeartbeat()
                
                this@WebSocketManager.isConnected = false
                this@WebSocketManager.isConversationInitialized = false
                this@WebSocketManager.conversationId = null
                this@WebSocketManager.isRestartingConversation = false
                this@WebSocketManager.webSocket = null
                
                Timber.Forest.tag("WebSocket").d("$isConnected, isConversationInitialized=${isConversationInitialized}")
                Timber.Forest.tag("WebSocket").d("🔴 所有资源已清理")
                
                // 通知 delegate
                scope.launch {
                    delegate?.didDisconnect()
                }
            }
            
            // Uses the same stale-socket guard and clears the same state as onClosed, but reports
            // only through didReceiveError with t.message, or "Unknown error" when it is null, and
            // does not call didDisconnect.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // 已被重连替换的旧连接，其失败回调不再影响当前连接
                if (this@WebSocketManager.webSocket.let { it != null && it !== webSocket }) return
                val failTime = System.currentTimeMillis()
                Timber.Forest.tag("WebSocket").e("❌ ========== WebSocket 连接失败 ==========")
                Timber.Forest.tag("WebSocket").e("$failTime")
                Timber.Forest.tag("WebSocket").e("${t.javaClass.simpleName}")
                Timber.Forest.tag("WebSocket").e("${t.message}")
                Timber.Forest.tag("WebSocket").e("${t.stackTraceToString()}")
                Timber.Forest.tag("WebSocket").e("❌ Response Code: ${response?.code}")
                Timber.Forest.tag("WebSocket").e("❌ Response Message: ${response?.message}")
                Timber.Forest.tag("WebSocket").e("❌ 失败前状态: isConnected=$isConnected, isConversationInitialized=${isConversationInitialized}")
                
                // 清除心跳定时器
                stopHeartbeat()
                
                this@WebSocketManager.isConnected = false
                this@WebSocketManager.isConversationInitialized = false
                this@WebSocketManager.conversationId = null
                this@WebSocketManager.isRestartingConversation = false
                pendingAgentId = null
                this@WebSocketManager.webSocket = null
                
                Timber.Forest.tag("WebSocket").e("❌ 失败后状态: isConnected=$isConnected, isConversationInitialized=${isConversationInitialized}")
                Timber.Forest.tag("WebSocket").e("❌ 所有资源已清理")
                
                // 通知 delegate
                scope.launch {
                    delegate?.didReceiveError(t.message ?: "Unknown error")
                }
            }
        })
    }
    
    /**
     * When nothing is connected this only resets state, since the close call is skipped for a null
     * socket. The heartbeat is stopped first so no heartbeat is sent while the socket is being
     * closed.
     */
    fun disconnect(sendConversationEnd: Boolean = true) {
        Timber.Forest.tag("WebSocket").d("")
        Timber.Forest.tag("WebSocket").d("$isConnected, isConversationInitialized=${isConversationInitialized}")
        
        // 停止心跳机制
        stopHeartbeat()
        
        // 发送 conversation_end（如果已连接且对话已初始化）
        if (sendConversationEnd && isConnected && isConversationInitialized) {
            // Must run while isConnected is still true: once the flags are reset, sendMessage
            // would drop the message. The id from conversation_connected or resume is preferred
            // over the one from initiation metadata.
            val endConversationId = resumeConversationId ?: conversationId
            sendConversationEnd("user_exit", endConversationId)
            // Cleared only when the end is actually requested; with sendConversationEnd = false
            // the resume id and token survive for a later resumeConversation.
            clearResumeContext()
        }
        
        // 关闭 WebSocket
        webSocket?.close(1000, "Going away")
        webSocket = null
        client = null
        urlSession = null
        
        // 清理状态
        isConnected = false
        isConversationInitialized = false
        conversationId = null
        isRestartingConversation = false
        pendingAgentId = null
        
        Timber.Forest.tag("WebSocket").d("$isConnected, isConversationInitialized=${isConversationInitialized}")
    }
    
    /**
     * Sends an optional queued conversation_end and then conversation_start. The conversation is
     * not initialized until the server replies with conversation_initiation_metadata. Repeated
     * calls return early while a start is pending or a conversation is already initialized.
     */
    fun startConversation(agentId: String? = null) {
        Timber.Forest.tag("WebSocket").d("$agentId")
        Timber.Forest.tag("WebSocket").d("$isConnected, isConversationInitialized=${isConversationInitialized}")
        
        if (isConversationInitialized) {
            Timber.Forest.tag("WebSocket").d("对话已初始化，跳过")
            return
        }
        
        if (isRestartingConversation) {
            Timber.Forest.tag("WebSocket").d("正在重启对话，跳过")
            return
        }
        
        // Set before anything is sent so a call made during the round trip returns at the guard
        // above.
        isRestartingConversation = true

        // reconnect 失败清理流程可在发送 conversation_start 前插入 conversation_end
        preStartConversationEnd?.let { pending ->
            Timber.Forest.tag("WebSocket").d(
                "开始新会话前先发送 conversation_end: reason=${pending.reason}, conversationId=${pending.conversationId}"
            )
            sendConversationEnd(pending.reason, pending.conversationId)
            // Cleared right after sending, so the queued end precedes only this one
            // conversation_start.
            preStartConversationEnd = null
        }

        val messageId = generateMessageId()
        val startConversationMessage = JSONObject().apply {
            put("action", "conversation_start")
            put("messageId", messageId)
            put("data", JSONObject().apply {
                // 启用恢复能力
                put("supports_conversation_resume", true)
                if (agentId != null) {
                    // Omitted entirely when agentId is null.
                    put("agentId", agentId)
                }
            })
        }
        
        sendMessage(startConversationMessage)
    }

    /**
     * Requires only an open socket, not an initialized conversation: a conversation_resumed reply
     * is what sets isConversationInitialized, and a failed reply with a resume_ code reaches
     * didConversationResumeFailed. Up to replayMaxEvents downstream events are requested for
     * replay when replayDownstream is true.
     */
    fun resumeConversation(conversationId: String, resumeToken: String, replayDownstream: Boolean = true, replayMaxEvents: Int = 20) {
        if (!isConnected) {
            return
        }

        val messageId = generateMessageId()
        val resumeMessage = JSONObject().apply {
            put("action", "conversation_resume")
            put("messageId", messageId)
            put("data", JSONObject().apply {
                put("conversation_id", conversationId)
                put("resume_token", resumeToken)
                put("replay", JSONObject().apply {
                    put("downstream", replayDownstream)
                    put("max_events", replayMaxEvents)
                })
            })
        }

        sendMessage(resumeMessage)
    }
    
    /**
     * Needs only isConnected, so audio sent before initiation metadata arrives still goes out;
     * sendText below also requires an initialized conversation and otherwise returns silently.
     */
    fun sendAudio(base64Audio: String) {
        if (!isConnected) {
            return
        }
        
        val messageId = generateMessageId()
        val audioMessage = JSONObject().apply {
            put("action", "conversation")
            put("messageId", messageId)
            put("data", JSONObject().apply {
                put("audio", base64Audio)
            })
        }
        
        sendMessage(audioMessage)
    }
    
    fun sendText(text: String) {
        if (!isConnected || !isConversationInitialized) {
            return
        }

        val messageId = generateMessageId()
        val textMessage = JSONObject().apply {
            put("action", "conversation")
            put("messageId", messageId)
            put("data", JSONObject().apply {
                put("text", text)
            })
        }
        
        sendMessage(textMessage)
    }

    /**
     * Has no connection check of its own; when the socket is gone, sendMessage drops the message
     * and runs handleServerDisconnection. conversation_id is left out when null or blank.
     */
    fun sendConversationEnd(reason: String = "user_exit", conversationId: String? = null) {
        val messageId = generateMessageId()
        val endConversationMessage = JSONObject().apply {
            put("action", "conversation_end")
            put("messageId", messageId)
            put("data", JSONObject().apply {
                put("reason", reason)
                if (!conversationId.isNullOrBlank()) {
                    put("conversation_id", conversationId)
                }
            })
        }
        sendMessage(endConversationMessage)
    }

    /**
     * 标记：发出下一条 conversation_start 前先发一条 conversation_end 清理老会话。
     */
    fun markConversationEndBeforeNextStart(reason: String = "reconnect_failed_cleanup", conversationId: String? = null) {
        // Only records what to send; nothing goes out until startConversation runs, and a second
        // call before then replaces the first.
        preStartConversationEnd = PendingConversationEnd(reason, conversationId)
        Timber.Forest.tag("WebSocket").d("已标记：下次 conversation_start 前先发 conversation_end, reason=$reason, conversationId=$conversationId")
    }

    /**
     * Pair of (resumeConversationId, resumeToken); either may be null when no
     * conversation_connected or resume has supplied it.
     */
    fun getResumeContext(): Pair<String?, String?> = resumeConversationId to resumeToken

    fun clearResumeContextCache() {
        clearResumeContext()
    }
    
    /**
     * Every outbound frame passes through here. The field is copied to a local first so a teardown
     * on another thread cannot null it between the check and send. A missing socket or a false
     * isConnected means the message is dropped, not queued, and the loss is reported through
     * handleServerDisconnection, as is any exception thrown while sending.
     */
    private fun sendMessage(message: JSONObject) {
        // 在发送前检查连接状态和 WebSocket 对象是否存在
        val currentWebSocket = webSocket
        val action = message.optString("action", "unknown")
        
        Timber.Forest.tag("WebSocket").d("")
        Timber.Forest.tag("WebSocket").d("📤 Action: $action")
        Timber.Forest.tag("WebSocket").d("$isConnected, webSocket=${currentWebSocket != null}")
        
        if (currentWebSocket == null || !isConnected) {
            Timber.Forest.tag("WebSocket").e("📤 ❌ 发送消息时检测到连接已断开: webSocket=${currentWebSocket != null}, isConnected=$isConnected")
            // 更新连接状态（处理网络断开的情况）
            handleServerDisconnection("发送消息时检测到连接已断开")
            return
        }
        
        try {
            val jsonString = message.toString()
            Timber.Forest.tag("WebSocket").d("${jsonString.length}")
            logWsPayload("", jsonString)
            currentWebSocket.send(jsonString)
            Timber.Forest.tag("WebSocket").d("📤 ✅ 消息发送成功")
        } catch (e: Exception) {
            Timber.Forest.tag("WebSocket").e("📤 ❌ 发送消息异常: ${e.message}")
            Timber.Forest.tag("WebSocket").e("${e.javaClass.simpleName}")
            Timber.Forest.tag("WebSocket").e("${e.stackTraceToString()}")
            handleServerDisconnection("发送消息异常: ${e.message}")
        }
    }
    
    /**
     * 处理服务端连接断开
     */
    private fun handleServerDisconnection(reason: String) {
        // Runs only once per connection: the first caller resets the state and posts
        // didReceiveError followed by didDisconnect, and later callers only log. Unlike
        // disconnect, it neither closes the socket nor clears the resume context.
        val disconnectionTime = System.currentTimeMillis()
        Timber.Forest.tag("WebSocket").e("🚨 ========== 检测到服务端断开 ==========")
        Timber.Forest.tag("WebSocket").e("$disconnectionTime")
        Timber.Forest.tag("WebSocket").e("$reason")
        Timber.Forest.tag("WebSocket").e("$isConnected, isConversationInitialized=${isConversationInitialized}")
        
        // 避免重复处理
        if (!isConnected) {
            Timber.Forest.tag("WebSocket").w("🚨 ⚠️ 连接已断开，跳过重复处理")
            return
        }
        
        // 更新状态
        Timber.Forest.tag("WebSocket").d("")
        stopHeartbeat()
        isConnected = false
        isConversationInitialized = false
        conversationId = null
        isRestartingConversation = false
        pendingAgentId = null
        webSocket = null
        
        Timber.Forest.tag("WebSocket").e("$isConnected, isConversationInitialized=${isConversationInitialized}")
        Timber.Forest.tag("WebSocket").e("🚨 所有资源已清理")
        
        // 通知 delegate
        scope.launch {
            Timber.Forest.tag("WebSocket").e("🚨 通知 delegate: 服务端断开")
            delegate?.didReceiveError("$reason")
            delegate?.didDisconnect()
        }
    }
    
    /**
     * Frames that are not JSON, or that lack an action, are ignored without a log; actions not
     * listed below fall through the when with no effect.
     */
    private fun handleMessage(text: String) {
        val json: JSONObject
        try {
            json = JSONObject(text)
        } catch (e: Exception) {
            // 静默处理解析错误
            return
        }

        val action = json.optString("action", "")
        if (action.isEmpty()) return

        when (action) {
            "conversation_connected" -> {
                Timber.Forest.tag("WebSocket").d("收到 conversation_connected")
                Timber.Forest.tag("WebSocket").d("$isConnected, isConversationInitialized=${isConversationInitialized}")
                val data = json.optJSONObject("data")
                // optString with a null default returns null for a missing key, and takeIf drops
                // blank values, so only non-blank values replace the stored id and token. This
                // frame does not set isConversationInitialized.
                val connectedConversationId = data?.optString("conversation_id", null)?.takeIf { it.isNotBlank() }
                val connectedResumeToken = data?.optString("resume_token", null)?.takeIf { it.isNotBlank() }

                if (!connectedConversationId.isNullOrBlank()) {
                    resumeConversationId = connectedConversationId
                }
                if (!connectedResumeToken.isNullOrBlank()) {
                    resumeToken = connectedResumeToken
                }

                scope.launch {
                    delegate?.didConversationConnected(resumeConversationId, resumeToken)
                }
            }

            "failed" -> {
                val data = json.optJSONObject("data")
                val errorMessage = data?.optString("error", "") ?: ""
                val failedCode = data?.optString("code", "") ?: ""
                val failedMessage = data?.optString("message", "") ?: errorMessage

                // A resume_ code and a non-empty error text are checked independently, so one
                // failed frame can trigger both callbacks.
                if (failedCode.startsWith("resume_")) {
                    scope.launch {
                        delegate?.didConversationResumeFailed(failedCode, failedMessage)
                    }
                }

                if (errorMessage.isNotEmpty()) {
                    scope.launch {
                        delegate?.didReceiveError(errorMessage)
                    }
                }
            }
            
            "conversation_end" -> {
                Timber.Forest.tag("WebSocket").d("🔚 ========== 收到 conversation_end ==========")
                Timber.Forest.tag("WebSocket").d("${json.toString().take(500)}")
                
                val data = json.optJSONObject("data")
                // Missing data yields remote = false, so a bare conversation_end takes the
                // full-teardown branch below.
                val remote = data?.optBoolean("remote", false) ?: false
                val reason = data?.optString("reason", "") ?: ""
                val errorCode = data?.optInt("code", -1) ?: -1
                val errorMessage = data?.optString("message", "") ?: ""
                
                Timber.Forest.tag("WebSocket").d("🔚 remote: $remote, reason: $reason, code: $errorCode, message: $errorMessage")
                
                // 通知 delegate
                delegate?.didReceiveServerConversationEnd(remote, reason, errorCode, errorMessage)
                // Cleared whatever remote says, so a later resume cannot reuse this conversation.
                clearResumeContext()
                
                // Tears down the whole connection as handleServerDisconnection does and also
                // closes the socket with code 1000; the resume context was already cleared above.
                if (!remote) {
                    // remote 是 false，说明是服务端主动关闭的，真正断开 WebSocket 连接
                    Timber.Forest.tag("WebSocket").d("🔚 检测到服务端主动关闭，准备断开连接")
                    
                    // 重置对话状态
                    isConversationInitialized = false
                    conversationId = null
                    isRestartingConversation = false
                    pendingAgentId = null
                    
                    // 停止心跳
                    stopHeartbeat()
                    
                    // 更新连接状态
                    isConnected = false
                    
                    // 关闭 WebSocket 连接
                    webSocket?.let {
                        try {
                            it.close(1000, "Server initiated close")
                            Timber.Forest.tag("WebSocket").d("")
                        } catch (e: Exception) {
                            Timber.Forest.tag("WebSocket").e("${e.message}")
                        }
                    }
                    webSocket = null
                    
                    // Posted after webSocket is nulled, so the delegate sees the connection as
                    // closed when didReceiveError and didDisconnect run.
                    scope.launch {
                        Timber.Forest.tag("WebSocket").d("🔚 通知 delegate: 服务端主动关闭")
                        delegate?.didReceiveError("服务端主动关闭: $errorMessage")
                        delegate?.didDisconnect()
                    }
                } else {
                    // remote 是 true，说明是客户端主动关闭
                    Timber.Forest.tag("WebSocket").d("🔚 客户端主动关闭，只重置状态")
                    
                    // 重置对话状态
                    isConversationInitialized = false
                    // The socket, heartbeat and isConnected stay as they are; with both
                    // conversation flags false, startConversation can open a new conversation on
                    // the same connection.
                    conversationId = null
                    isRestartingConversation = false
                }
            }

            "ok" -> {
                handleOkMessage(json)
            }

            "conversation_resumed" -> {
                val data = json.optJSONObject("data")
                // A missing or blank audio format keeps the current audioFormat. The conversation
                // is marked initialized even without a conversation_id, and the delegate then gets
                // the stored resume id or "".
                val resumedConversationId = data?.optString("conversation_id", null)?.takeIf { it.isNotBlank() }
                val resumedAudioFormat = data?.optString("user_input_audio_format", null)?.takeIf { it.isNotBlank() }
                    ?: audioFormat

                if (!resumedConversationId.isNullOrBlank()) {
                    resumeConversationId = resumedConversationId
                    conversationId = resumedConversationId
                }
                this.isConversationInitialized = true
                this.isRestartingConversation = false
                this.audioFormat = resumedAudioFormat

                scope.launch {
                    delegate?.didConversationResumed(resumeConversationId ?: "", resumedAudioFormat)
                }
            }
        }
    }
    
    /**
     * Dispatches ok frames by data.type; unknown types are ignored.
     */
    private fun handleOkMessage(json: JSONObject) {
        val data = json.optJSONObject("data")
        // An ok frame without data acts as a connection acknowledgement: it sets isConnected and
        // posts didConnect only when the flag was false, and it does not start the heartbeat.
        if (data == null) {
            // 无 data 的 ok 消息视为连接确认
            if (!isConnected) {
                isConnected = true
                scope.launch {
                    delegate?.didConnect()
                }
            }
            return
        }

        val type = data.optString("type", "")
        
        when (type) {
            "user_transcript" -> {
                val transcription = data.optJSONObject("user_transcription_event")
                val transcript = transcription?.optString("user_transcript", "") ?: ""
                if (transcript.isNotEmpty()) {
                    Timber.Forest.tag("WebSocket").d("$transcript")
                    scope.launch {
                        delegate?.didReceiveUserTranscript(transcript)
                    }
                } else {
                    Timber.Forest.tag("WebSocket").d("🗣️ 收到 user_transcript 但内容为空")
                }
            }
            "interruption" -> {
                val interruptionEvent = data.optJSONObject("interruption_event")
                if (interruptionEvent != null) {
                    // -1 is the missing-key default and maps to null, so an event_id actually
                    // equal to -1 also reaches the delegate as null.
                    val eventId = interruptionEvent.optInt("event_id", -1).takeIf { it != -1 }
                    scope.launch {
                        delegate?.didReceiveInterruption(eventId)
                    }
                }
            }
            
            "audio" -> {
                val audioEvent = data.optJSONObject("audio_event")
                if (audioEvent != null) {
                    val audioChunk = audioEvent.optString("audio_base_64", "")
                    if (audioChunk.isNotEmpty()) {
                        val eventId = audioEvent.optInt("event_id", -1).takeIf { it != -1 }
                        val base64Len = audioChunk.length
                        // 估算原始字节数：每4个base64字符对应3个字节，减去 '=' 填充
                        val padding = audioChunk.count { it == '=' }
                        // Estimate used only for the log: "AAAAAA==" has 8 characters, 8*3/4 = 6,
                        // minus 2 padding characters gives 4 bytes.
                        val estDecodedBytes = (base64Len.toLong() * 3L / 4L) - padding.toLong().coerceAtLeast(0L)
                        if (eventId != null) {
                            currentAudioEventId = eventId
                        }
                        Timber.Forest.tag("WebSocket").d("📥 收到 audio_base_64 大小: base64Chars=$base64Len, estDecodedBytes=$estDecodedBytes, eventId=$eventId")
                        scope.launch {
                            delegate?.didReceiveAudio(audioChunk, eventId)
                        }
                    }
                }
            }

            "conversation_initiation_metadata" -> {
                val metadataEvent = data.optJSONObject("conversation_initiation_metadata_event")
                if (metadataEvent != null) {
                    // optString defaults to "", so a missing id leaves conversationId as "". The
                    // blank check below then keeps the stored resume id, and the delegate receives
                    // "".
                    this.conversationId = metadataEvent.optString("conversation_id", "")
                    this.audioFormat = metadataEvent.optString("agent_output_audio_format", "pcm_16000")
                    if (!conversationId.isNullOrBlank()) {
                        resumeConversationId = conversationId
                    }
                    // Together with conversation_resumed, the only place the conversation becomes
                    // initialized; clearing isRestartingConversation ends the guard set by
                    // startConversation.
                    this.isConversationInitialized = true
                    this.isRestartingConversation = false

                    Timber.Forest.tag("WebSocket").d("对话已初始化: conversationId=$conversationId, audioFormat=$audioFormat")
                    Timber.Forest.tag("WebSocket").d("$isConnected, isConversationInitialized=${isConversationInitialized}")

                    scope.launch {
                        delegate?.didInitializeConversation(conversationId ?: "", audioFormat)
                    }
                }
            }

            "agent_response" -> {
                val responseEvent = data.optJSONObject("agent_response_event")
                if (responseEvent != null) {
                    val response = responseEvent.optString("agent_response", "")
                    if (response.isNotEmpty()) {
                        Timber.Forest.tag("WebSocket").d("$response")
                        scope.launch {
                            delegate?.didReceiveAgentResponse(response)
                        }
                    }
                }
            }

            "agent_tool_response" -> {
                // 支持两种字段名
                val toolResponse = data.optJSONObject("agent_tool_response")
                    ?: data.optJSONObject("agent_tool_response_event")
                // The first of the two keys that holds an object wins.
                if (toolResponse != null) {
                    val toolName = toolResponse.optString("tool_name", "")
                    val dataMap = mutableMapOf<String, Any>()
                    // Every key is copied, including tool_name, and values stay as raw org.json
                    // values, so nested objects arrive as JSONObject or JSONArray.
                    toolResponse.keys().forEach { key ->
                        dataMap[key] = toolResponse.opt(key)
                    }
                    scope.launch {
                        delegate?.didReceiveAgentToolResponse(toolName, dataMap)
                    }
                }
            }
        }
    }
    
    /**
     * Returns "msg-" plus the counter after incrementing it; AtomicInteger keeps ids unique even
     * when senders run on different threads.
     */
    private fun generateMessageId(): String = "msg-${messageIdCounter.incrementAndGet()}"

    private fun clearResumeContext() {
        // Clears both values together so getResumeContext never returns an id from one
        // conversation with a token from another.
        resumeConversationId = null
        resumeToken = null
    }

    /**
     * Queued conversation_end written by markConversationEndBeforeNextStart and read once by
     * startConversation.
     */
    private data class PendingConversationEnd(
        val reason: String,
        val conversationId: String?
    )

    // 按固定长度分段打印消息内容，避免单条日志过长被截断
    private fun logWsPayload(direction: String, payload: String) {
        Timber.Forest.tag("WebSocket").d("$direction payload begin, length=${payload.length}")
        if (payload.isEmpty()) {
            Timber.Forest.tag("WebSocket").d("$direction payload is empty")
            return
        }
        var part = 1
        var start = 0
        /**
         * Each pass logs payload[start, end) with end capped at the length; the label shows a
         * 1-based start and an inclusive end, such as 1-1800/4000.
         */
        while (start < payload.length) {
            val end = minOf(start + wsPayloadLogChunkSize, payload.length)
            val chunk = payload.substring(start, end)
            Timber.Forest.tag("WebSocket").d("$direction payload[$part] (${start + 1}-$end/${payload.length}): $chunk")
            part++
            start = end
        }
        Timber.Forest.tag("WebSocket").d("$direction payload end")
    }
    
    /**
     * stopHeartbeat runs first so only one loop exists at a time. The first heartbeat goes out
     * immediately on the main dispatcher. Later ones are each sent in a separate IO coroutine that
     * heartbeatJob does not own, so cancelling the job stops scheduling but not a send that has
     * already been launched.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        
        Timber.Forest.tag("WebSocket").d("💓 ========== 启动心跳机制 ==========")
        Timber.Forest.tag("WebSocket").d("${heartbeatIntervalMs}${heartbeatIntervalMs / 1000}")
        
        heartbeatJob = scope.launch {
            // 立即发送第一次心跳
            Timber.Forest.tag("WebSocket").d("💓 发送第一次心跳")
            sendHeartbeat()
            
            // 然后每隔一段时间发送一次心跳
            while (isActive && isConnected) {
                delay(heartbeatIntervalMs)
                if (isConnected) {
                    // 在 IO 协程中执行心跳发送
                    scope.launch(Dispatchers.IO) {
                        sendHeartbeat()
                    }
                } else {
                    Timber.Forest.tag("WebSocket").d("💓 心跳循环: isConnected=false，停止发送")
                    break
                }
            }
            Timber.Forest.tag("WebSocket").d("💓 心跳循环已结束: isActive=$isActive, isConnected=$isConnected")
        }
    }
    
    private fun stopHeartbeat() {
        // Does nothing when no loop is running, so every teardown path can call it without
        // checking first.
        if (heartbeatJob != null) {
            Timber.Forest.tag("WebSocket").d("💓 停止心跳机制")
            heartbeatJob?.cancel()
            heartbeatJob = null
        }
    }
    
    /**
     * 发送心跳消息到服务端
     * 心跳消息用于检测 WebSocket 连接是否真正断开
     */
    internal fun sendHeartbeat() {
        // 详细检查连接状态
        val currentTime = System.currentTimeMillis()
        Timber.Forest.tag("WebSocket").d("")
        Timber.Forest.tag("WebSocket").d("$currentTime")
        Timber.Forest.tag("WebSocket").d("$isConnected")
        
        // 检查连接状态：只检查 isConnected 标志
        // 注意：心跳消息不需要对话初始化，只需要 WebSocket 连接建立即可
        if (!isConnected) {
            Timber.Forest.tag("WebSocket").w("💓 ⚠️ 连接未建立，跳过心跳")
            return
        }
        
        // isConnected true with a null socket is treated as a lost connection and runs the same
        // cleanup as a failed send.
        if (webSocket == null) {
            Timber.Forest.tag("WebSocket").e("💓 ❌ 心跳发送失败: webSocket 为 null")
            // 处理连接断开
            handleServerDisconnection("心跳检测到连接已断开")
            return
        }
        
        // 直接构造JSON消息：action: "heartbeat", timestamp: 当前时间
        val timestamp = System.currentTimeMillis()
        // Carries only action and epoch-millisecond timestamp, with no messageId, unlike the
        // conversation messages.
        val heartbeatMessage = JSONObject().apply {
            put("action", "heartbeat")
            put("timestamp", timestamp)
        }
        
        Timber.Forest.tag("WebSocket").d("$heartbeatMessage")
        
        // 使用现有的 sendMessage 方法发送
        sendMessage(heartbeatMessage)
        Timber.Forest.tag("WebSocket").d("")
    }
}
