/*
 * Runs one assistant voice conversation at a time: it opens the socket, starts the microphone once
 * the server accepts the conversation, sends captured chunks upstream, passes received agent audio
 * to playback and keeps the transcript as a list of user and agent messages. Socket and audio
 * events arrive through the delegate callbacks, which move the state flow between IDLE, CONNECTING
 * and ACTIVE. An unexpected disconnect starts up to three reconnect rounds that either resume the
 * cached conversation or start a new one. User end, server end, errors and exhausted reconnects
 * all lead to the teardown fence, which disconnects the socket, shuts down the audio engine, stops
 * SCO and releases the route lease under a mutex, and a finished session is saved to the
 * repository at most once.
 */
package com.example.dymestyandroid.ai

import android.content.Context
import com.example.dymestyandroid.assistant.AssistantConnectingSfxGate
import com.example.dymestyandroid.audio.BluetoothAudioOutputMonitor
import com.example.dymestyandroid.audio.BluetoothScoController
import com.example.dymestyandroid.audio.SystemAudioRouteSteward
import com.example.dymestyandroid.data.conversation.ConversationRecordEntity
import com.example.dymestyandroid.data.conversation.ConversationRepository
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * AI 对话管理器
 * 管理整个对话的生命周期，协调 WebSocket 和音频管理
 */
class AIConversationManager(
    private val context: Context
) : WebSocketManagerDelegate, AudioManagerDelegate {

    /**
     * Process-wide singleton using double-checked locking; the volatile field makes an instance
     * published inside the synchronized block visible to threads that read it without the lock.
     */
    companion object {
        @Volatile
        private var INSTANCE: AIConversationManager? = null

        /**
         * Only the first call creates the instance, and it keeps the application context. Later
         * calls return that same instance, whatever context they pass.
         */
        fun getInstance(context: Context): AIConversationManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AIConversationManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * Starts at IDLE. Most delegate callbacks check this value first and ignore events that do not
     * match the expected state, so the order in which it is written matters.
     */
    private val _state = MutableStateFlow(AIConvState.IDLE)
    val state: StateFlow<AIConvState> = _state.asStateFlow()

    /**
     * The list is never changed in place; every update builds a new list and assigns it, so
     * collectors always see a fresh value.
     */
    private val _messages = MutableStateFlow<List<AIConvMessage>>(emptyList())
    val messages: StateFlow<List<AIConvMessage>> = _messages.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    /** 本轮是否在等待助手文本 */
    private val _isAgentTextPending = MutableStateFlow(false)
    /**
     * True while agent audio for the current reply is playing but its text has not arrived yet.
     * The agent text, an interruption, a new user turn and every state reset clear it.
     */
    val isAgentTextPending: StateFlow<Boolean> = _isAgentTextPending.asStateFlow()

    /** 是否收到服务端会话结束（conversation_end / end_call）信号 */
    @Volatile
    private var serverConversationEndSignalForUi: Boolean = false

    /** 会话结束时通知 UI 关闭浮层 */
    private val _sessionEndedByAgentEndCall = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * The extra buffer slot with DROP_OLDEST means tryEmit never fails for lack of space. Replay
     * is zero, so a signal emitted while nothing is collecting is not kept for a later collector.
     */
    val sessionEndedByAgentEndCall: SharedFlow<Unit> = _sessionEndedByAgentEndCall.asSharedFlow()

    /**
     * Receives the delegate callbacks from this class; it is created once here and lives as long
     * as the singleton.
     */
    private val webSocketManager = WebSocketManager()
    private val audioManager = AudioManager(context)
    /**
     * Runs on the main dispatcher. The SupervisorJob keeps one failing child, such as a background
     * teardown, from cancelling the other launched jobs.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var currentUid: String? = null
    private var agentId: String = ""
    /**
     * Only checked for the substring "24000": "pcm_24000" selects 24000 Hz and anything else
     * selects 16000 Hz. It is updated by the initialized and resumed callbacks.
     */
    private var audioFormat: String = "pcm_16000"
    /**
     * Tracks whether this class last started the recorder. Every stop path clears it, so
     * toggleMute and the connected callbacks can decide whether to start recording.
     */
    private var isRecording: Boolean = false
    /**
     * Session start time for the saved record. start() sets it, and persistence is skipped while
     * it is null.
     */
    private var startAt: Long? = null
    /** 幂等保存标记，避免重复保存 */
    @Volatile private var recordPersistedForSession: Boolean = false
    /**
     * A null value means persistence uses the current time as the end time.
     */
    private var endAt: Long? = null
    /**
     * Serialises persistence so that end(), the background disconnect job and the reconnect
     * finaliser cannot save the same session twice.
     */
    private val persistMutex = Mutex()
    /**
     * Serialises teardown fences that can run at the same time from end(), the disconnect job and
     * the error handlers.
     */
    private val audioReleaseMutex = Mutex()

    /**
     * Background teardown launched by didDisconnect. start() and end() join it first so that its
     * fence cannot interleave with a new session or a second fence. The job clears this field in
     * its own finally block.
     */
    private var pendingAudioTeardownJob: Job? = null
    /**
     * Time of the last played agent chunk. Zero after a reset, so the first chunk without an event
     * id always counts as the start of a new reply.
     */
    private var lastAudioAtMs: Long = 0L
    /**
     * Event id of the reply whose audio is playing. When a chunk brings a different id, a new
     * reply has started.
     */
    private var pendingAudioEventId: Int? = null
    /**
     * Set once agent text arrives for the current reply. While it is set, the audio-based pending
     * heuristic is switched off.
     */
    private var agentResponseTextReceivedForCurrentReply: Boolean = false

    /** 重连是否走 resume 恢复 */
    private var shouldResumeAfterReconnect: Boolean = false
    /** 当前重连流程模式 */
    private var reconnectMode: ReconnectMode? = null
    /** 当前重连尝试次数（1..3） */
    private var reconnectAttempt: Int = 0
    /** 等待本轮重连结果（成功=会话恢复或新建成功；失败=resume 失败/会话结束） */
    private var reconnectResultDeferred: CompletableDeferred<Boolean>? = null
    /** 当前是否处于重连流程 */
    @Volatile
    private var reconnectInProgress: Boolean = false
    /** 重连流程协程 */
    private var reconnectJob: Job? = null

    /** 是否持有助手会话的系统音频路由占用；结束时成对释放 */
    @Volatile
    private var assistantRouteLeaseHeld = false

    /** 用户是否通过 [end] 主动结束会话 */
    @Volatile
    private var userInitiatedEnd = false

    /** 连接/思考期 conversation token 标记。 */
    private var useConversationToken=false

    /** 设置代理监听 WebSocket 与音频事件 */
    init {
        // Assigned once at construction. Because the instance is a singleton, these two managers
        // report to it for the life of the process.
        webSocketManager.delegate = this
        audioManager.delegate = this
    }

    /**
     * Returns the per-reply pending heuristic to its starting point. Each session, mute, reconnect
     * and interruption boundary calls it so stale ids or timestamps do not set the pending flag in
     * the next turn.
     */
    private fun resetAgentTextPendingUiState() {
        _isAgentTextPending.value = false
        pendingAudioEventId = null
        agentResponseTextReceivedForCurrentReply = false
        lastAudioAtMs = 0L
    }

    /**
     * 开始对话
     * @param uid 用户ID
     * @param agentId 助手ID
     */
    suspend fun start(uid: String, agentId: String, useConversationToken: Boolean = false) {
        Timber.tag("AIConv").d("开始对话: uid=$uid, agentId=$agentId")
        Timber.tag("AIConv").d("开始前状态: ${_state.value}, isConnected=${webSocketManager.isConnected}, isRecording=$isRecording")

        // 重开前同步完成上一段音频链路收尾，避免与新会话的 shutdown 交错
        pendingAudioTeardownJob?.join()
        // Join the previous session's background teardown first, so its SCO stop and lease release
        // cannot hit the audio route of this new session.
        pendingAudioTeardownJob = null

        // Acquire the route lease only when it is not held. Calling start() twice without end()
        // therefore does not acquire it twice, and the fence releases it exactly once.
        BluetoothAudioOutputMonitor.ensureRegistered(context)
        if (!assistantRouteLeaseHeld) {
            SystemAudioRouteSteward.acquire(SystemAudioRouteSteward.Reason.AssistantSession)
            assistantRouteLeaseHeld = true
        }

        // CONNECTING is set before the socket opens because didConnect and
        // didConversationConnected act only in that state.
        val wasRecording = isRecording
        val previousState = _state.value
        _state.value = AIConvState.CONNECTING
        this.agentId = agentId
        this.useConversationToken = useConversationToken
        currentUid = uid
        startAt = System.currentTimeMillis()
        endAt = null
        userInitiatedEnd = false
        recordPersistedForSession = false
        _messages.value = emptyList()
        // Undoes the route hold that holdRouteUntilShutdownForEndTone may have left from the
        // previous session's end path.
        audioManager.clearRouteHoldForNewSession()
        isRecording = false
        _isMuted.value = false
        resetAgentTextPendingUiState()
        serverConversationEndSignalForUi = false
        shouldResumeAfterReconnect = false
        reconnectMode = null
        reconnectAttempt = 0
        reconnectResultDeferred = null
        reconnectInProgress = false
        // Cancelling the old reconnect job runs its finally block, which clears the reconnect
        // fields again.
        reconnectJob?.cancel()
        reconnectJob = null
        // Agent audio buffered during the previous session's connecting sound must not be flushed
        // into this one.
        clearPendingAgentAudioBuffer()

        if (webSocketManager.isConnected || (previousState != AIConvState.IDLE && previousState != AIConvState.CONNECTING)) {
            Timber.tag("AIConv").d("检测到需要清理，先停止录音和播放")
            if (wasRecording) audioManager.stopRecording()
            audioManager.stopPlaying()

            if (webSocketManager.isConnected) {
                webSocketManager.disconnect()
            }
            delay(200)
            // After the old socket is disconnected and the 200 ms pause, the CONNECTING state and
            // the mute and pending resets are applied again before the new connect.
            _state.value = AIConvState.CONNECTING
            isRecording = false
            _isMuted.value = false
            resetAgentTextPendingUiState()
        }

        // Only starts the chain. The rest continues in didConnect (start or resume message), then
        // didConversationConnected (ACTIVE and recording), then didInitializeConversation (sample
        // rate).
        webSocketManager.connect(uid, agentId)
        Timber.tag("AIConv").d("已调用 WebSocket.connect()，当前状态: ${_state.value}")
    }

    /**
     * 释放音频引擎与 SCO（先断开 WebSocket，再 shutdown 引擎）。
     */
    suspend fun releaseAudioEngineAndScoForIdleAssistTeardown() {
        // Uses the same mutex-guarded fence as end(), so socket, engine, SCO and lease are
        // released in the same order.
        teardownAudioPipelineMatchingEndFence()
    }

    /**
     * 放弃当前会话并尽快释放助手侧录音/播放与 SCO；会话未结束时调用 [end]。
     */
    fun abandonSessionForBridgeRecording() {
        // Blocks the calling thread until end() or the fallback release finishes, including the
        // fence's fixed pauses.
        Timber.tag("AIConv").d("abandonSessionForBridgeRecording: state=${_state.value}, isRecording=$isRecording")
        runBlocking(Dispatchers.IO) {
            // For a live session, end() runs the full fence and saves the record. If end() throws,
            // the fallback only stops the microphone, playback and SCO and forces IDLE.
            if (_state.value != AIConvState.IDLE) {
                runCatching { end() }.onFailure { e ->
                    Timber.tag("AIConv").e(e, "abandonSession end() 失败，降级释放麦克风: ${e.message}")
                    if (isRecording) {
                        audioManager.stopRecording()
                        isRecording = false
                    }
                    audioManager.stopPlaying()
                    runCatching { BluetoothScoController.stopHard(context.applicationContext) }
                    _state.value = AIConvState.IDLE
                }
            } else {
                // Already IDLE: no socket or save work remains, only the recorder, the player and
                // SCO are stopped.
                if (isRecording) {
                    audioManager.stopRecording()
                    isRecording = false
                }
                audioManager.stopPlaying()
                runCatching { BluetoothScoController.stopHard(context.applicationContext) }
                // The fixed 150 ms pause happens inside runBlocking, so the caller gets control
                // back only after SCO has had that time to settle.
                delay(150)
            }
        }
    }

    /**
     * 仅停止麦克风/TTS 播放并释放 SCO，保留 WebSocket 连接；
     * 与 [abandonSessionForBridgeRecording] 不同，不会调用 [end]。
     */
    fun releaseMicForBridgeRecording() {
        // State and socket stay as they are. Because isRecording is cleared, a later toggleMute
        // starts recording again.
        Timber.tag("AIConv").d("releaseMicForBridgeRecording: state=${_state.value}, isRecording=$isRecording")
        if (isRecording) {
            audioManager.stopRecording()
            isRecording = false
        }
        audioManager.stopPlaying()
        runBlocking(Dispatchers.IO) {
            runCatching { BluetoothScoController.stopHard(context.applicationContext) }
            delay(150)
        }
    }

    /**
     * 结束对话：
     * 终止重连流程，先断开 WebSocket，再 shutdown 音频引擎与 SCO，随后落库并将状态置为 IDLE。
     */
    suspend fun end() {
        // Order matters: finish any background teardown, stop reconnecting, mark the end time, run
        // the fence, then save and set IDLE.
        Timber.tag("AIConv").d("结束对话")
        Timber.tag("AIConv").d("结束前状态: ${_state.value}, isConnected=${webSocketManager.isConnected}, isRecording=$isRecording")

        // 若上次断开仍在后台拆设备，先等待其完成
        pendingAudioTeardownJob?.join()
        pendingAudioTeardownJob = null

        // Set before the fence disconnects the socket, so that a didDisconnect caused by it is not
        // treated as unexpected and does not start reconnecting.
        userInitiatedEnd = true

        // 主动结束后终止任何潜在重连流程
        reconnectJob?.cancel()
        reconnectJob = null
        // Completing with false wakes any select in the reconnect wait instead of leaving it to
        // time out.
        reconnectResultDeferred?.complete(false)
        reconnectResultDeferred = null
        reconnectInProgress = false
        shouldResumeAfterReconnect = false
        reconnectMode = null
        // With the cache empty, a later unexpected disconnect picks START, because resume needs
        // both a conversation id and a token.
        webSocketManager.clearResumeContextCache()

        // 记录结束时间（用于落库）
        endAt = System.currentTimeMillis()

        // 拆除音频链路：WebSocket → 音频引擎 → SCO
        teardownAudioPipelineMatchingEndFence()

        // Fields are reset after the fence so that callbacks fired during the teardown cannot
        // leave them set.
        isRecording = false
        _isMuted.value = false
        resetAgentTextPendingUiState()
        // Saves before IDLE, using the endAt set above rather than the time the fence finished.
        persistRecordIfNeeded()
        cleanupRuntime()
        _state.value = AIConvState.IDLE
        Timber.tag("AIConv").d("结束后状态: ${_state.value}, isRecording=$isRecording")
    }

    // MARK: - 音频栅栏

    /**
     * **先**断开 WebSocket，**再** shutdown 音频引擎与 SCO，最后释放助手会话的音频路由占用。
     */
    private suspend fun teardownAudioPipelineMatchingEndFence() {
        // Under the mutex, a second concurrent caller waits. It then finds the socket closed,
        // skips the disconnect, but still shuts down the engine and stops SCO. A fence takes at
        // least about 700 ms with a connected socket (200 + 300 + 200) and about 500 ms without.
        audioReleaseMutex.withLock {
            if (webSocketManager.isConnected) {
                Timber.tag("AIConv").d("🔴 音频栅栏：先关闭 WebSocket（须在 shutdown 之前）")
                webSocketManager.disconnect()
                Timber.tag("AIConv").d("🔴 ✅ WebSocket 已断开，等待释放")
                delay(200)
                Timber.tag("AIConv").d("🔴 ✅ 已等待 200ms，WebSocket 资源已释放")
            } else {
                Timber.tag("AIConv").d("🔴 音频栅栏：WebSocket 未连接，跳过断开")
            }

            Timber.tag("AIConv").d("🔴 音频栅栏：shutdown 音频引擎")
            audioManager.shutdown()
            Timber.tag("AIConv").d("🔴 ✅ 音频引擎已 shutdown")
            delay(300)
            Timber.tag("AIConv").d("🔴 ✅ 已等待 300ms，音频链路 detach")

            Timber.tag("AIConv").d("🔴 音频栅栏：BluetoothScoController.stopHard")
            BluetoothScoController.stopHard(context.applicationContext)
            delay(200)
            Timber.tag("AIConv").d("🔴 ✅ SCO 已处理并等待路由稳定")
            // The flag makes the release happen once per acquire, even when several fences run one
            // after another.
            if (assistantRouteLeaseHeld) {
                SystemAudioRouteSteward.release(SystemAudioRouteSteward.Reason.AssistantSession)
                assistantRouteLeaseHeld = false
            }
        }
        // Runs after the lock is released, whichever path entered the fence.
        isRecording = false
    }

    /**
     * 清空消息列表
     */
    fun clearMessages() {
        // Only the UI list and pending state change. A later save in the same session sees the
        // cleared list and skips it when empty.
        Timber.tag("AIConv").d("清空消息列表")
        _messages.value = emptyList()
        resetAgentTextPendingUiState()
    }

    /** 清除服务端会话结束信号 */
    fun clearServerConversationEndUiSignal() {
        // Without this reset, a later disconnect in the same session would still take the
        // server-end path and skip reconnecting.
        serverConversationEndSignalForUi = false
    }

    /**
     * 提前申请播放音频焦点
     */
    fun preAcquirePlaybackAudioFocus() {
        // Passed straight to the audio manager; no state changes here.
        audioManager.preAcquirePlaybackAudioFocus()
    }

    /**
     * 发送文本消息
     */
    suspend fun send(text: String) {
        // Text sent while disconnected is dropped silently, with no queue or error.
        if (!webSocketManager.isConnected) return
        webSocketManager.sendText(text)
    }

    /**
     * 切换录音状态
     */
    suspend fun toggleMute() {
        // Muting stops the recorder completely instead of silencing it. Unmuting restarts it at
        // the rate derived from audioFormat, for example "pcm_24000" gives 24000.0.
        if (isRecording) {
            audioManager.stopRecording()
            isRecording = false
            _isMuted.value = true
        } else {
            val sampleRate = if (audioFormat.contains("24000")) 24000.0 else 16000.0
            audioManager.startRecording(sampleRate)
            isRecording = true
            _isMuted.value = false
        }
    }

    // MARK: - WebSocketManagerDelegate

    override fun didConnect() {
        Timber.tag("AIConv").d("WebSocket 连接已建立")
        Timber.tag("AIConv").d("当前状态: ${_state.value}, isConnected=${webSocketManager.isConnected}, isConversationInitialized=${webSocketManager.isConversationInitialized}")
        // 仅在 CONNECTING 状态下开始对话
        if (_state.value != AIConvState.CONNECTING) {
            // Covers sockets that open after end() or an error has already moved the state away
            // from CONNECTING.
            Timber.tag("AIConv").d("状态不是 CONNECTING (当前: ${_state.value})，跳过自动开始对话")
            return
        }
        // 重连链路按当前模式走 start/resume
        if (reconnectInProgress) {
            // A null mode falls back to a plain start. START always opens a new conversation.
            // RESUME sends the cached id and token.
            when (reconnectMode) {
                null -> {
                    webSocketManager.startConversation(agentId)
                }
                ReconnectMode.START -> {
                    Timber.tag("AIConv").d("重连已建立，发送 conversation_start 新建会话（attempt=$reconnectAttempt）")
                    webSocketManager.startConversation(agentId)
                }
                ReconnectMode.RESUME -> {
                    // 读取缓存的 resume 上下文
                    val (resumeConversationId, resumeToken) = webSocketManager.getResumeContext()
                    // Resume needs both values non-blank. If either is missing, this round
                    // switches to START and shouldResumeAfterReconnect is cleared, so the next
                    // rounds also start new conversations.
                    if (!resumeConversationId.isNullOrBlank() && !resumeToken.isNullOrBlank()) {
                        Timber.tag("AIConv").d("重连已建立，发送 conversation_resume（attempt=$reconnectAttempt）")
                        webSocketManager.resumeConversation(resumeConversationId, resumeToken)
                    } else {
                        Timber.tag("AIConv").w("缺少 resume 上下文，当前轮次切换为 start 新建")
                        reconnectMode = ReconnectMode.START
                        shouldResumeAfterReconnect = false
                        webSocketManager.startConversation(agentId)
                    }
                }
            }
            return
        }
        // 自动开始对话
        webSocketManager.startConversation(agentId)
    }

    override fun didDisconnect() {
        Timber.tag("AIConv").d("WebSocket 连接已断开")
        Timber.tag("AIConv").d("断开前状态: ${_state.value}, isRecording=$isRecording")
        Timber.tag("AIConv").d("WebSocket 状态: isConnected=${webSocketManager.isConnected}, isConversationInitialized=${webSocketManager.isConversationInitialized}")
        // During reconnecting, drops from failed attempts, including the loop's own disconnect
        // calls, are ignored; the loop alone decides success, retry or giving up.
        if (reconnectInProgress) {
            Timber.tag("AIConv").d("重连过程中断开，保持当前轮次等待窗口，不提前结束本轮")
            return
        }

        // 服务端已结束会话：只做收尾预备，后续由浮层调用 end()
        if (serverConversationEndSignalForUi) {
            Timber.tag("AIConv").d("服务端会话结束断线：仅停录音/播报，音频栅栏交由浮层 finalizeAfterAgentEndCall → end()")
            // The socket closed after a server end or end_call: stop locally and go IDLE, but keep
            // the route hold and leave the fence to end().
            prepareSessionIdleForAgentEndUiChime()
            return
        }

        // A second disconnect after the session is already IDLE does nothing.
        if (_state.value == AIConvState.IDLE) {
            Timber.tag("AIConv").d("状态已经是 IDLE，跳过重复处理")
            return
        }

        // 用户未主动结束时，进入断线重连流程（最多 3 次，每次 5 秒）
        if (!userInitiatedEnd) {
            // Mode choice: a cached id "c1" with token "t1" gives RESUME; if either is null or
            // blank, the result is START.
            val (cachedConversationId, cachedToken) = webSocketManager.getResumeContext()
            val reconnectMode =
                if (cachedConversationId.isNullOrBlank() || cachedToken.isNullOrBlank()) {
                    ReconnectMode.START
                } else {
                    ReconnectMode.RESUME
                }
            Timber.tag("AIConv").d("检测到意外断线且会话未结束，进入重连流程 mode=$reconnectMode")
            AssistantConnectingSfxGate.ensureAgentPlaybackReady(
                context,
                false,
                "reconnect_didDisconnect"
            )
            // Audio buffered before the drop belongs to the lost connection and is discarded
            // rather than flushed later.
            clearPendingAgentAudioBuffer()
            _state.value = AIConvState.CONNECTING
            _isMuted.value = false
            resetAgentTextPendingUiState()
            if (isRecording) {
                audioManager.stopRecording()
                isRecording = false
            }
            audioManager.stopPlaying()
            // Returns at once; the reconnect rounds run in the scope and report through
            // reconnectResultDeferred.
            startReconnectFlow(reconnectMode)
            return
        }

        // 在重置状态之前记录当前状态（用于后续通知）
        val wasActive = _state.value == AIConvState.ACTIVE

        // 先停止录音和播放
        if (isRecording) {
            // User-ended path: stop locally now, then do the slow fence and the save in the
            // background.
            audioManager.stopRecording()
            isRecording = false
        }
        audioManager.stopPlaying()

        // Records the end time now, before the background fence adds its pauses.
        endAt = System.currentTimeMillis()
        isRecording = false
        _isMuted.value = false
        resetAgentTextPendingUiState()

        // 在后台协程中拆除音频链路并落库，不阻塞当前回调
        pendingAudioTeardownJob = scope.launch {
            // The nested tries keep a failed fence from skipping the save, and the finally clears
            // the job handle whatever fails.
            try {
                try {
                    // With the server-end flag set, teardown waits 3200 ms so the end tone can
                    // finish on the held route.
                    if (serverConversationEndSignalForUi) {
                        Timber.tag("AIConv").d("服务端会话结束：延迟 3200ms 再释放音频，便于播放 end_call")
                        delay(3200)
                    }
                    teardownAudioPipelineMatchingEndFence()
                } catch (e: Exception) {
                    Timber.tag("AIConv").e(e, "断线后音频栅栏失败: ${e.message}")
                }
                try {
                    persistRecordIfNeeded()
                    cleanupRuntime()
                } catch (e: Exception) {
                    Timber.tag("AIConv").e(e, "断线后落库/清理失败: ${e.message}")
                }
            } finally {
                pendingAudioTeardownJob = null
            }
        }

        // IDLE is set before the background teardown finishes. start() and end() join that job to
        // wait for the real release.
        _state.value = AIConvState.IDLE
        Timber.tag("AIConv").d("断开后状态: ${_state.value}, isRecording=$isRecording")

        // 断线前为 ACTIVE 且无服务端会话结束信号时，通知关闭浮层
        if (wasActive && !serverConversationEndSignalForUi) {
            // Only a session that had reached ACTIVE asks the UI to close; a drop while still
            // CONNECTING ends without a signal.
            val emitted = _sessionEndedByAgentEndCall.tryEmit(Unit)
            Timber.tag("AIConv").d(
                "断线前曾为 ACTIVE（无服务端会话结束信号），已 tryEmit 关闭浮层 (emitted=$emitted)"
            )
        }
    }

    override fun didConversationConnected(conversationId: String?, resumeToken: String?) {
        Timber.tag("AIConv").d("对话已连接")
        Timber.tag("AIConv").d("当前状态: ${_state.value}, isRecording=$isRecording")
        Timber.tag("AIConv").d("WebSocket 状态: isConnected=${webSocketManager.isConnected}, isConversationInitialized=${webSocketManager.isConversationInitialized}")
        Timber.tag("AIConv").d("resume context: conversationId=$conversationId, token=${!resumeToken.isNullOrBlank()}")

        // 重连 resume 链路下，等待 conversation_resumed 作为真正恢复成功信号
        if (reconnectInProgress && reconnectMode == ReconnectMode.RESUME) {
            // In a RESUME round, this callback does not count as success; only
            // didConversationResumed completes the round.
            Timber.tag("AIConv").d("当前为重连恢复阶段，保持 CONNECTING，等待 conversation_resumed")
            _state.value = AIConvState.CONNECTING
            return
        }

        // 确保状态为 CONNECTING，避免在错误状态下处理
        if (_state.value != AIConvState.CONNECTING) {
            // Ignores a late acceptance after the session has already moved to ACTIVE or IDLE.
            Timber.tag("AIConv").d("状态不是 CONNECTING (当前: ${_state.value})，跳过对话连接")
            return
        }

        // 先更新状态为 ACTIVE
        _state.value = AIConvState.ACTIVE
        // Reaching ACTIVE first matters, because didCaptureAudioChunk sends audio only in ACTIVE.
        _isMuted.value = false
        resetAgentTextPendingUiState()
        Timber.tag("AIConv").d("状态已更新: ${_state.value}")

        // 连接就绪后立即开始录音，不依赖 conversation_initialized
        if (!isRecording) {
            Timber.tag("AIConv").d("✅ WebSocket 连接成功，开始获取麦克风权限并录音")
            // Always starts at 16000 Hz here; didInitializeConversation restarts the recorder if
            // the negotiated format needs 24000 Hz.
            audioManager.startRecording(16000.0) // 默认 16kHz
            isRecording = true
            Timber.tag("AIConv").d("✅ 开始录音（默认采样率 16000 Hz），isRecording=$isRecording")
        } else {
            Timber.tag("AIConv").d("⚠️ 已经在录音，跳过（不应该发生）")
        }

        // 重连 start 路径下，服务端接受新会话即视为本轮重连成功
        if (reconnectInProgress && reconnectMode == ReconnectMode.START) {
            // In a START round, the server accepting the new conversation completes the waiter,
            // and the reconnect loop returns as a success.
            reconnectResultDeferred?.complete(true)
        }
    }

    /**
     * Success signal for RESUME rounds: restores the format, goes ACTIVE, completes the waiter
     * with true and restarts recording at the resumed rate.
     */
    override fun didConversationResumed(conversationId: String, audioFormat: String) {
        Timber.tag("AIConv").d("conversation_resumed: conversationId=$conversationId, audioFormat=$audioFormat")
        this.audioFormat = audioFormat
        _state.value = AIConvState.ACTIVE
        _isMuted.value = false
        resetAgentTextPendingUiState()
        shouldResumeAfterReconnect = false
        reconnectMode = null
        reconnectAttempt = 0
        reconnectResultDeferred?.complete(true)
        reconnectResultDeferred = null
        AssistantConnectingSfxGate.ensureAgentPlaybackReady(context, false, "conversation_resumed")
        audioManager.preAcquirePlaybackAudioFocus()
        if (!isRecording) {
            val sampleRate = if (audioFormat.contains("24000")) 24000.0 else 16000.0
            audioManager.startRecording(sampleRate)
            isRecording = true
            Timber.tag("AIConv").d("resume 成功后恢复录音，采样率=$sampleRate")
        }
    }

    override fun didConversationResumeFailed(code: String?, message: String?) {
        Timber.tag("AIConv").w("conversation_resume 失败: code=$code, message=$message")
        // The failed token is dropped, so later rounds and disconnects choose START.
        webSocketManager.clearResumeContextCache()
        // 重连中且连接仍在：改为新建会话
        if (reconnectInProgress && webSocketManager.isConnected) {
            Timber.tag("AIConv").w("resume 失败后按文档切到 conversation_start 新建")
            reconnectMode = ReconnectMode.START
            shouldResumeAfterReconnect = false
            webSocketManager.startConversation(agentId)
            return
        }
        reconnectResultDeferred?.complete(false)
    }

    /**
     * On a normal start, this sets the negotiated format and makes sure recording runs at its
     * rate. During a RESUME round it is ignored.
     */
    override fun didInitializeConversation(conversationId: String, audioFormat: String) {
        Timber.tag("AIConv").d("对话已初始化: conversationId=$conversationId, audioFormat=$audioFormat")
        Timber.tag("AIConv").d("当前状态: ${_state.value}, isRecording=$isRecording")
        Timber.tag("AIConv").d("WebSocket 状态: isConnected=${webSocketManager.isConnected}, isConversationInitialized=${webSocketManager.isConversationInitialized}")

        if (reconnectInProgress && reconnectMode == ReconnectMode.RESUME) {
            // 重连恢复期间，以 conversation_resumed 为恢复完成信号，这里不做处理
            Timber.tag("AIConv").d("重连阶段收到初始化事件，继续等待 conversation_resumed")
            return
        }
        
        // Stored before the rate is chosen, so later toggles and incoming audio use the same
        // format.
        this.audioFormat = audioFormat

        // 计算采样率
        val sampleRate = if (audioFormat.contains("24000")) 24000.0 else 16000.0
        
        // 启动/更新录音
        if (!isRecording) {
            // If recording had not started yet, for example after a mute, it starts directly at
            // the negotiated rate.
            audioManager.startRecording(sampleRate)
            isRecording = true
            Timber.tag("AIConv").d("开始录音（采样率: $sampleRate Hz），isRecording=$isRecording")
        } else {
            // 已在录音时，采样率为 24000 则重启录音以更新采样率
            if (sampleRate == 24000.0) {
                // Restarts only for 24000. For example, recording started at 16000 in
                // didConversationConnected and the format "pcm_24000" arrives: stop, then start at
                // 24000. isRecording stays true throughout.
                Timber.tag("AIConv").d("需要更新采样率到 24000，重启录音")
                audioManager.stopRecording()
                audioManager.startRecording(sampleRate)
            } else {
                Timber.tag("AIConv").d("采样率匹配，不需要重启录音")
            }
        }

        // 确保状态为 ACTIVE（如果还不是）
        if (_state.value != AIConvState.ACTIVE) {
            // Covers an initialization that arrives while the state is still CONNECTING.
            _state.value = AIConvState.ACTIVE
            _isMuted.value = false
        }
        
        Timber.tag("AIConv").d("最终录音状态: isRecording=$isRecording")
        Timber.tag("AIConv").d("状态确认: ${_state.value}")
    }

    override fun didReceiveServerConversationEnd(
        remote: Boolean,
        reason: String?,
        code: Int?,
        message: String?
    ) {
        // Late end messages are ignored once the session is IDLE.
        if (_state.value != AIConvState.ACTIVE && _state.value != AIConvState.CONNECTING) {
            return
        }
        reconnectJob?.cancel()
        reconnectJob = null
        reconnectResultDeferred?.complete(false)
        reconnectResultDeferred = null
        reconnectInProgress = false
        shouldResumeAfterReconnect = false
        reconnectMode = null

        // Set synchronously, so a disconnect arriving during the 350 ms delay takes the
        // prepareSessionIdleForAgentEndUiChime path instead of reconnecting.
        serverConversationEndSignalForUi = true
        Timber.tag("AIConv").d(
            "收到服务端 conversation_end: remote=$remote reason=$reason code=$code message=$message（350ms 后通知浮层）"
        )
        // 延迟 350ms 后保持路由、停止播放并通知浮层
        scope.launch {
            // After 350 ms the route is held for the end tone, agent playback stops and the UI
            // close signal is sent.
            delay(350)
            audioManager.holdRouteUntilShutdownForEndTone()
            audioManager.stopPlaying()
            _sessionEndedByAgentEndCall.tryEmit(Unit)
        }
    }

    override fun didReceiveUserTranscript(text: String) {
        Timber.tag("AIConv").d("🗣️ 用户说: $text")

        // Ducking is switched on when user speech is recognised and off again when agent text
        // arrives.
        audioManager.setDucking(true)

        // Only the last message is compared, so one user entry stays per turn until agent text is
        // appended.
        val current = _messages.value
        
        // 一一对话策略：检查最后一条消息
        if (current.isNotEmpty()) {
            val lastMessage = current.last()
            
            // 策略A：如果最后一条是用户消息且内容相同，忽略（防止重复）
            if (lastMessage.role == AIConvMessage.Role.USER && lastMessage.content == text) {
                // An identical repeat, for example "hi" after "hi", is dropped without updating
                // the timestamp.
                return
            }
            
            // 策略B：如果最后一条是用户消息且内容不同，说明有两轮用户输入
            // 替换最后一条，只保留本轮识别
            if (lastMessage.role == AIConvMessage.Role.USER && lastMessage.content != text) {
                // A changed transcript in the same turn, for example "what" followed by "what
                // time", replaces the last entry and gets a new timestamp.
                Timber.tag("AIConv").d("🗣️ 更新本轮用户转写: $text")
                val updated = current.toMutableList()
                updated[updated.lastIndex] = AIConvMessage(
                    role = AIConvMessage.Role.USER,
                    content = text,
                    timestamp = System.currentTimeMillis()
                )
                _messages.value = updated
                return
            }
        }

        // 策略C：追加新消息（正常情况）
        // 开启一轮新对话：本轮尚未收到 Agent 转写
        agentResponseTextReceivedForCurrentReply = false
        // A new user turn clears the pending flag but keeps pendingAudioEventId, so later audio
        // with that same id does not mark the new reply as pending.
        _isAgentTextPending.value = false
        
        val updated = current.toMutableList()
        updated.add(
            AIConvMessage(
                role = AIConvMessage.Role.USER,
                content = text,
                timestamp = System.currentTimeMillis()
            )
        )
        _messages.value = updated
    }

    override fun didReceiveAgentResponse(text: String) {
        Timber.tag("AIConv").d("🤖 助手回复: $text")

        // Every agent text entry is appended; unlike user text, repeats are not removed.
        audioManager.setDucking(false)
        // 在 IO 线程重置打断状态
        scope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher, apart from the main-thread list update below.
            audioManager.resetInterruptionState()
        }

        // 收到助手"文字"后，认为本轮回复已开始，不再展示"等待文本"提示
        agentResponseTextReceivedForCurrentReply = true
        _isAgentTextPending.value = false
        // Clearing the id and timestamp means the next reply's first chunk starts fresh detection.
        pendingAudioEventId = null
        lastAudioAtMs = 0L

        val updated = _messages.value.toMutableList()

        updated.add(
            AIConvMessage(
                role = AIConvMessage.Role.AGENT,
                content = text,
                timestamp = System.currentTimeMillis()
            )
        )
        _messages.value = updated
    }

    /** 连接提示音结束后调用：按序播放期间缓冲的 Agent 音频 */
    fun flushPendingAgentAudioAfterConnectingSfx() {
        // The batch is copied and cleared under the lock, then played outside it. Chunks that
        // arrive during playback go either to the buffer, if the gate still blocks, or straight to
        // playback.
        val batch: List<PendingAgentAudioChunk>
        synchronized(pendingAgentAudioLock) {
            if (pendingAgentAudioWhileConnectingSfx.isEmpty()) return
            batch = ArrayList(pendingAgentAudioWhileConnectingSfx)
            pendingAgentAudioWhileConnectingSfx.clear()
        }
        Timber.tag("AIConv").d("🔓 释放连接提示音期间缓冲的 Agent 音频: ${batch.size} 块")
        for (chunk in batch) {
            playAgentAudioChunk(chunk.base64Audio, chunk.sampleRate, chunk.eventId)
        }
    }

    /**
     * 丢弃连接提示音期间缓冲的 Agent 音频。
     */
    fun dropPendingAgentAudioAfterConnectingSfx() {
        // Size and clear happen in one locked block, so the logged count matches exactly what was
        // removed.
        val n: Int
        synchronized(pendingAgentAudioLock) {
            n = pendingAgentAudioWhileConnectingSfx.size
            pendingAgentAudioWhileConnectingSfx.clear()
        }
        if (n > 0) {
            Timber.tag("AIConv").w("🗑️ 丢弃连接提示音期间缓冲的 Agent 音频: $n 块")
        }
    }

    /** 清空连接提示音期间缓冲的 Agent 音频 */
    private fun clearPendingAgentAudioBuffer() {
        // Used on start and on unexpected disconnect, so no earlier connection's audio is
        // replayed.
        synchronized(pendingAgentAudioLock) {
            pendingAgentAudioWhileConnectingSfx.clear()
        }
    }

    /**
     * The rate is fixed when the chunk arrives, so buffered chunks keep the format that was in
     * effect when they were received.
     */
    override fun didReceiveAudio(base64Audio: String, eventId: Int?) {
        val sampleRate = if (audioFormat.contains("24000")) 24000.0 else 16000.0
        if (AssistantConnectingSfxGate.isBlockingAgentPlayback()) {
            synchronized(pendingAgentAudioLock) {
                pendingAgentAudioWhileConnectingSfx.add(
                    PendingAgentAudioChunk(base64Audio, sampleRate, eventId)
                )
            }
            // While buffering, only the UI pending flag is set; event id tracking waits until the
            // chunk is actually played.
            if (_state.value == AIConvState.ACTIVE && !agentResponseTextReceivedForCurrentReply) {
                _isAgentTextPending.value = true
            }
            Timber.tag("AIConv").d("⏸️ 连接提示音播放中，缓冲 Agent 音频 eventId=$eventId（待释放）")
            return
        }
        playAgentAudioChunk(base64Audio, sampleRate, eventId)
    }

    /** 播放一块 Agent 音频；文字未到前用音频包判断「本轮在等」 */
    private fun playAgentAudioChunk(base64Audio: String, sampleRate: Double, eventId: Int?) {
        // 蓝牙策略不允许助手播放时直接拒播
        if (!BluetoothAudioOutputMonitor.shouldAllowAssistantPlayback(context)) {
            // A refused chunk is neither buffered nor tracked; the pending flag and the timestamps
            // stay unchanged.
            val snapshotHasBt = BluetoothAudioOutputMonitor.snapshotHasBluetoothOutput(context)
            Timber.tag("AIConv").d(
                "⚠️ [拒播-蓝牙策略] shouldAllowAssistantPlayback=false snapshotHasBluetooth=$snapshotHasBt eventId=$eventId — 与引擎 shutdown 无关；未连蓝牙时外放无 TTS 为预期"
            )
            return
        }
        Timber.tag("AIConv").d(
            "✅ [播放入口-蓝牙策略通过] eventId=$eventId pcmB64Len=${base64Audio.length} state=${_state.value}"
        )
        // Runs only while ACTIVE, with no agent text yet and the flag clear. With ids, a first or
        // changed id, for example 8 after 7, sets pending. Without an id, a gap over 700 ms does:
        // last chunk at 10000, now 10800, gives 800 and sets pending, while now 10500 does not.
        if (!agentResponseTextReceivedForCurrentReply && !_isAgentTextPending.value && _state.value == AIConvState.ACTIVE) {
            val now = System.currentTimeMillis()
            if (eventId != null) {
                val current = pendingAudioEventId
                if (current == null) {
                    pendingAudioEventId = eventId
                    _isAgentTextPending.value = true
                } else if (current != eventId) {
                    // eventId 变化视为新一轮语音
                    pendingAudioEventId = eventId
                    _isAgentTextPending.value = true
                }
            } else {
                if (now - lastAudioAtMs > 700) {
                    _isAgentTextPending.value = true
                }
            }
        }
        // Tracks the id even when the block above was skipped, so a later id change can still be
        // detected.
        if (eventId != null && pendingAudioEventId == null) {
            pendingAudioEventId = eventId
        }
        // Updated for every played chunk, so the 700 ms gap is measured between consecutive
        // chunks.
        lastAudioAtMs = System.currentTimeMillis()
        audioManager.addAudioChunk(base64Audio, sampleRate, eventId)
    }

    fun stopPlaying() {
        // The route is held before playback stops, matching the server-end and end_call paths.
        audioManager.holdRouteUntilShutdownForEndTone()
        audioManager.stopPlaying()
    }

    override fun didReceiveInterruption(eventId: Int?) {
        audioManager.handleInterruption()
        // After an interruption, the next agent audio is treated as a new reply.
        resetAgentTextPendingUiState()
    }

    override fun didReceiveError(error: String) {
        // Errors during reconnecting are only logged; the reconnect loop decides the outcome.
        if (reconnectInProgress) {
            Timber.tag("AIConv").w("重连阶段收到错误: $error")
            return
        }
        // 会话进行中时不立即拆除音频链路，交由 didDisconnect 触发重连
        if (!userInitiatedEnd && !serverConversationEndSignalForUi &&
            (_state.value == AIConvState.ACTIVE || _state.value == AIConvState.CONNECTING)
        ) {
            // Errors during a live session do not tear anything down; the disconnect that follows
            // starts reconnecting or the fallback close.
            Timber.tag("AIConv").w("didReceiveError: $error — 会话进行中，等待 didDisconnect 触发重连；失败后再兜底收束")
            return
        }
        // After a server end, the fence is left to the end() that follows, so the end tone keeps
        // its route.
        if (serverConversationEndSignalForUi) {
            Timber.tag("AIConv").d("didReceiveError: 服务端正常结束（$error），立即跳过音频栅栏，等待浮层播完 end_call")
            return
        }
        Timber.tag("AIConv").w("didReceiveError: $error — 收束为 IDLE 并异步释放音频引擎")
        // Only errors with no active session reach this point. IDLE is set now and the fence runs
        // in the background without a save.
        _state.value = AIConvState.IDLE
        scope.launch {
            try {
                teardownAudioPipelineMatchingEndFence()
            } catch (e: Exception) {
                Timber.tag("AIConv").e(e, "didReceiveError 音频栅栏失败: ${e.message}")
            }
        }
    }

    /** 启动断线重连流程：最多 3 轮，每轮等待 5 秒 */
    private fun startReconnectFlow(initialMode: ReconnectMode) {
        // Only one reconnect flow runs at a time; a second disconnect during reconnecting does not
        // start another.
        if (reconnectInProgress) return
        reconnectJob?.cancel()
        val uid = currentUid
        // Without a uid, no reconnect is possible, and the session is closed right away through
        // the same finaliser.
        if (uid.isNullOrBlank()) {
            scope.launch {
                finalizeReconnectTimeoutAndClose("missing_uid")
            }
            return
        }
        reconnectJob = scope.launch {
            reconnectInProgress = true
            reconnectMode = initialMode
            shouldResumeAfterReconnect = initialMode == ReconnectMode.RESUME
            try {
                // Up to three rounds, each waiting up to 5 s, with 200 ms between rounds: roughly
                // 15.6 s before giving up, plus the time each connect takes.
                for (attempt in 1..3) {
                    reconnectAttempt = attempt
                    Timber.tag("AIConv").d("开始第 $attempt/3 次重连（mode=$reconnectMode）")
                    _state.value = AIConvState.CONNECTING
                    val waiter = CompletableDeferred<Boolean>()
                    // Published before connect, so callbacks fired during the connection can
                    // complete this round's waiter.
                    reconnectResultDeferred = waiter
                    // Connect failures are swallowed; the round then runs until its timeout.
                    runCatching { webSocketManager.connect(uid, agentId) }
                    val success = awaitReconnectAttemptWithSecondTicks(waiter, attempt)
                    reconnectResultDeferred = null
                    if (success) {
                        Timber.tag("AIConv").d("第 $attempt 次重连成功")
                        reconnectInProgress = false
                        shouldResumeAfterReconnect = false
                        reconnectMode = null
                        reconnectAttempt = 0
                        return@launch
                    }
                    Timber.tag("AIConv").w("第 $attempt 次重连失败或超时，准备下一次")
                    runCatching { webSocketManager.disconnect(false) }
                    delay(200)
                }
                finalizeReconnectTimeoutAndClose("reconnect_attempts_exhausted")
            } finally {
                reconnectResultDeferred = null
                reconnectInProgress = false
                shouldResumeAfterReconnect = false
                reconnectMode = null
                reconnectAttempt = 0
            }
        }
    }

    /** 重连最终失败：结束服务端会话、拆除音频链路、落库并通知 UI 关闭 */
    private suspend fun finalizeReconnectTimeoutAndClose(reason: String) {
        Timber.tag("AIConv").w("重连超时，执行兜底关闭: reason=$reason")
        // The cached conversation id may be null; it is passed to both end calls as it is.
        val conversationId = webSocketManager.getResumeContext().first
        webSocketManager.markConversationEndBeforeNextStart("reconnect_failed_before_restart", conversationId)
        // The end message is sent only over a still-open socket, followed by a 120 ms pause before
        // disconnecting.
        runCatching {
            if (webSocketManager.isConnected) {
                webSocketManager.sendConversationEnd("reconnect_timeout", conversationId)
                delay(120)
            }
        }
        runCatching { webSocketManager.disconnect(false) }
        endAt = System.currentTimeMillis()
        // A failed fence does not stop the session from reaching IDLE, being saved and signalling
        // the UI.
        runCatching { teardownAudioPipelineMatchingEndFence() }
        _isMuted.value = false
        resetAgentTextPendingUiState()
        isRecording = false
        _state.value = AIConvState.IDLE
        persistRecordIfNeeded()
        cleanupRuntime()
        // Sent whether or not the session had reached ACTIVE, unlike the signal in didDisconnect.
        val emitted = _sessionEndedByAgentEndCall.tryEmit(Unit)
        Timber.tag("AIConv").w("重连最终失败，已结束会话并通知 UI 关闭 (emitted=$emitted)")
    }

    /** 按秒等待本轮重连结果；成功返回 true，计时结束返回 false */
    private suspend fun awaitReconnectAttemptWithSecondTicks(
        waiter: CompletableDeferred<Boolean>,
        attempt: Int
    ): Boolean {
        Timber.tag("AIConv").d("重连第 $attempt 次 5秒计时开始：12345")
        // Always 5, giving five one-second ticks per round.
        val totalSeconds = 5.coerceAtLeast(1)
        for (second in 1..totalSeconds) {
            Timber.tag("AIConv").d("重连第 $attempt 次计时: $second")
            // Returns the waiter's value if it completes within the tick, otherwise null when the
            // 1000 ms timeout fires.
            val result = select<Boolean?> {
                waiter.onAwait { it }
                onTimeout(1000L) { null }
            }
            // Only true ends the wait early; false and null both let the loop go on to the next
            // tick.
            if (result == true) {
                Timber.tag("AIConv").d("重连第 $attempt 次在第 $second 秒内成功")
                return true
            }
            if (result == false) {
                Timber.tag("AIConv").d("重连第 $attempt 次收到失败信号，继续等待本轮剩余时间")
            }
        }
        Timber.tag("AIConv").w("重连第 $attempt 次计时结束：12345（超时）")
        return false
    }

    /** 服务端结束会话后的断线：停录音/播放并置为 IDLE，音频栅栏留给后续 end() */
    private fun prepareSessionIdleForAgentEndUiChime() {
        // A running background teardown is cancelled so that it cannot shut down the route before
        // the end tone; end() later runs the fence.
        pendingAudioTeardownJob?.cancel()
        pendingAudioTeardownJob = null
        // Held before recording and playback stop, so stopping them does not release the route.
        audioManager.holdRouteUntilShutdownForEndTone()
        if (isRecording) {
            audioManager.stopRecording()
            isRecording = false
        }
        audioManager.stopPlaying()
        endAt = System.currentTimeMillis()
        _isMuted.value = false
        resetAgentTextPendingUiState()
        _state.value = AIConvState.IDLE
        Timber.tag("AIConv").d("Agent 结束预备完成: state=IDLE, 等待浮层 finalizeAfterAgentEndCall")
    }

    /**
     * Collected audio is not used here; recording is consumed chunk by chunk through
     * didCaptureAudioChunk.
     */
    override fun didCompleteAudioCollection(audioData: ByteArray, sampleRate: Double) {
    }

    override fun didEncounterError(error: String) {
        // Audio errors after the session has ended are ignored.
        if (_state.value == AIConvState.IDLE) {
            return
        }
        if (isRecording) {
            audioManager.stopRecording()
            isRecording = false
        }
        // Stops locally and disconnects first, then sets IDLE. The fence runs in the background,
        // and no record is saved.
        audioManager.stopPlaying()

        if (webSocketManager.isConnected) {
            webSocketManager.disconnect()
        }

        _isMuted.value = false
        resetAgentTextPendingUiState()
        _state.value = AIConvState.IDLE
        scope.launch {
            try {
                teardownAudioPipelineMatchingEndFence()
            } catch (e: Exception) {
                Timber.tag("AIConv").e(e, "didEncounterError 音频栅栏失败: ${e.message}")
            }
        }
    }

    override fun didReceiveAgentToolResponse(toolName: String, toolResponse: Map<String, Any>) {
        // Matching ignores case, so "END_CALL" also counts. Unlike the server-end callback, there
        // is no state check and no 350 ms delay.
        val name = toolName.lowercase()
        if (name == "end_call") {
            Timber.tag("AIConv").d("收到end_call")
            // 终止重连流程，保持路由、停止播放并通知浮层
            reconnectJob?.cancel()
            reconnectJob = null
            reconnectResultDeferred?.complete(false)
            reconnectResultDeferred = null
            reconnectInProgress = false
            shouldResumeAfterReconnect = false
            // Set before the launch, so a disconnect that follows takes the end-tone preparation
            // path instead of reconnecting.
            serverConversationEndSignalForUi = true
            scope.launch {
                audioManager.holdRouteUntilShutdownForEndTone()
                audioManager.stopPlaying()
                _sessionEndedByAgentEndCall.tryEmit(Unit)
            }
        }
    }

    override fun didCaptureAudioChunk(base64Audio: String) {
        // Chunks are dropped unless ACTIVE, connected and initialized, so nothing is sent during
        // connecting or reconnecting.
        if (_state.value == AIConvState.ACTIVE && webSocketManager.isConnected && webSocketManager.isConversationInitialized) {
            webSocketManager.sendAudio(base64Audio)
        }
    }

    override fun didFinishRecording() {
    }

    override fun didFinishPlaying() {
    }

    fun didReceiveAudioComplete() {
    }

    private suspend fun persistRecordIfNeeded() {
        persistMutex.withLock {
            // Exits early when already saved, when there is no uid or start time, or when the list
            // is empty.
            if (recordPersistedForSession) return
            val uid = currentUid ?: return
            val startedAt = startAt ?: return
            val finishedAt = endAt ?: System.currentTimeMillis()
            val snapshot = _messages.value
            if (snapshot.isEmpty()) return
            
            // 检查是否只有一条 agent 消息（自动发送的消息）
            val agentMessages = snapshot.filter { it.role == AIConvMessage.Role.AGENT }
            val userMessages = snapshot.filter { it.role == AIConvMessage.Role.USER }
            // A session whose only message is a single agent message is not saved.
            if (snapshot.size == 1 && agentMessages.size == 1 && userMessages.isEmpty()) {
                Timber.tag("ConversationSave").d("只有一条agent自动发送的消息，跳过保存")
                return
            }

            val title = buildTitle(snapshot)
            val transcript = buildTranscript()
            // Example: startAt 1000, messages at 1500 and 9000, endAt 8000. This gives a span from
            // 1000 to 9000, so 8 seconds. A span of 500 ms divides to 0 and is raised to 1. The
            // record itself stores startAt and endAt, not the widened span.
            val firstTimestamp = snapshot.minOfOrNull { it.timestamp } ?: startedAt
            val lastTimestamp = snapshot.maxOfOrNull { it.timestamp } ?: finishedAt
            val actualStartAt = minOf(firstTimestamp, startedAt)
            val actualEndAt = maxOf(lastTimestamp, finishedAt)
            // 确保 durationSeconds 总是至少为 1 秒
            val durationSeconds = maxOf(1L, (actualEndAt - actualStartAt) / 1000L)

            val record = ConversationRecordEntity(
                id = UUID.randomUUID().toString(),
                userId = uid,
                title = title,
                startAt = startedAt,
                endAt = finishedAt,
                durationSec = durationSeconds,
                transcript = transcript,
                messageCount = snapshot.size
            )

            // On failure the error is only logged and the flag stays false, so a later end path
            // can save again.
            runCatching {
                ConversationRepository.save(context, record)
                recordPersistedForSession = true
                Timber.tag("ConversationSave").d("Saved: id=${record.id}, msgs=${record.messageCount}")
            }.onFailure { t ->
                Timber.tag("ConversationSave").e(t, "Save failed")
            }
        }
    }

    /**
     * Prefers the first agent text, then the first user text. For example "Hello\n  there" becomes
     * "Hello there". Titles are cut to 36 characters, and blank results fall back to the default.
     */
    private fun buildTitle(messages: List<AIConvMessage>): String {
        val firstAgent = messages.firstOrNull { it.role == AIConvMessage.Role.AGENT }?.content?.trim()
        val firstUser = messages.firstOrNull { it.role == AIConvMessage.Role.USER }?.content?.trim()
        val base = when {
            !firstAgent.isNullOrBlank() -> firstAgent
            !firstUser.isNullOrBlank() -> firstUser
            else -> "AI Conversation"
        }
        // 1. 将换行与连续空白压缩为单个空格，并限制标题长度
        val processedTitle = base
            .replace("\n", " ")
            .replace(Regex("\\s+"), " ")
            .take(36)
        // 2. 为空则使用默认文案
        return if (processedTitle.isNotBlank()) {
            processedTitle
        } else {
            "AI Conversation"
        }
    }

    /**
     * Built from the current message list, one line per message, for example "You: hi" followed by
     * "Agent: hello". Every role other than USER gets the Agent prefix.
     */
    private fun buildTranscript(): String {
        val current = _messages.value
        return current.joinToString(separator = "\n") { msg ->
            val prefix = if (msg.role == AIConvMessage.Role.USER) "You: " else "Agent: "
            prefix + msg.content
        }
    }

    /**
     * RESUME sends the cached id and token; START opens a new conversation. In a round, RESUME can
     * be switched to START but never back.
     */
    private enum class ReconnectMode { RESUME, START }

    /**
     * One agent chunk buffered while the connecting sound plays, with the rate and event id it
     * arrived with.
     */
    private data class PendingAgentAudioChunk(
        val base64Audio: String,
        val sampleRate: Double,
        val eventId: Int?,
    )

    /**
     * Every access goes through pendingAgentAudioLock, because audio callbacks and the flush or
     * drop calls can come from different threads.
     */
    private val pendingAgentAudioWhileConnectingSfx = mutableListOf<PendingAgentAudioChunk>()
    private val pendingAgentAudioLock = Any()
    /**
     * Called after saving on the end, disconnect and reconnect-failure paths; its body is
     * currently empty.
     */
    private fun cleanupRuntime() {
        // 当前实现没有额外运行时资源需要释放（保留扩展位）
    }
}
