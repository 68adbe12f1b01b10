/*
 * Drives the voice assistant page on top of one shared RealtimeVoiceSessionManager. It copies the
 * manager's connection state, messages, pending-text flag, tool progress and output mode into its
 * own flows for the UI, and turns user actions into manager calls. Starting goes through
 * startWhenSessionIdle or start, which block re-entry with startRequestInFlight, work out which
 * earlier conversation to continue, and then pre-create and join a session on viewModelScope.
 * Ending either plays the end tone and calls endAsync, or runs a teardown on the application
 * scope, serialized by a mutex, so that it outlives the page. The session* continuation fields are
 * filled before create and are consumed by commitLogicalConversationBeforeEnd.
 */
package com.example.dymestyandroid.assistant

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.continuity.LatestAssistantSessionResolver
import com.example.dymestyandroid.ai.continuity.VoiceScheduleCardHandoff
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.ai.realtime.VoiceAudioPolicy
import com.example.dymestyandroid.ai.realtime.VoiceUiEvent
import com.example.dymestyandroid.ai.realtime.VoiceUiState
import com.example.dymestyandroid.audio.AssistantEndCallSound
import com.example.dymestyandroid.audio.BluetoothScoController
import com.example.dymestyandroid.background.startMicGuard
import com.example.dymestyandroid.device.DeviceInfoManager
import com.example.dymestyandroid.logging.CallLaunchTimeline
import com.example.dymestyandroid.recorder.RecordingSessionGate
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.assistant.AssistantMuteDefaults
import com.example.dymestyandroid.utils.BleBridgeHelper
import com.example.dymestyandroid.utils.ToastUtils
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * The constructor context is used to get the manager and is otherwise kept only as its
 * applicationContext. Methods that need an Activity-level context, such as toasts or preference
 * reads, take it as a parameter.
 */
class IntelligentAssistantVM(context: Context) : ViewModel() {

    /**
     * Every instance of this VM drives and observes this same manager. That is why start, end and
     * toggle decide on manager.state rather than on this VM's own mirrored flows.
     */
    internal val manager: RealtimeVoiceSessionManager =
        RealtimeVoiceSessionManager.getInstance(context)

    /** 应用级 context */
    internal val appContext = context.applicationContext

    /**
     * This flow, _status and _connected are written both by the per-instance observer and by
     * syncUiStateFromManager, and both use the same state-to-value mapping.
     */
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting

    /**
     * Holds only "idle", "connecting" or "connected", one for each AIConvState.
     */
    private val _status = MutableStateFlow("idle")
    val status: StateFlow<String> = _status

    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    /**
     * Each emission from the manager replaces the whole list with freshly mapped ChatMessage
     * objects. Entries are never patched in place.
     */
    internal val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages

    internal val _isAgentTextPending = MutableStateFlow(false)
    val isAgentTextPending: StateFlow<Boolean> = _isAgentTextPending

    /** 工具执行中状态 */
    internal val _toolProgress = MutableStateFlow<String?>(null)
    /**
     * Mirrors manager.toolProgress as it is, null included.
     */
    val toolProgress: StateFlow<String?> = _toolProgress

    /** 输出模式 "audio" | "text" */
    internal val _outputMode = MutableStateFlow<String>("audio")
    /**
     * Only ever "text" or "audio". Any other server mode is shown as audio by the collector in
     * init.
     */
    val outputMode: StateFlow<String> = _outputMode

    /** UI 状态 */
    val uiState: StateFlow<VoiceUiState> = manager.uiState

    /** 悬浮窗关闭中：禁用麦克风按钮 */
    private val _overlayClosing = MutableStateFlow(false)
    /**
     * Set to true only by markOverlayClosing and cleared only by resetAssistantSfxState.
     */
    val overlayClosing: StateFlow<Boolean> = _overlayClosing

    val sessionEndedByAgentEndCall: SharedFlow<Unit> = manager.sessionEndedByAgentEndCall

    /**
     * With no subscriber the signal is dropped. With a subscriber that is busy, one signal waits
     * in the buffer, so tryEmit from non-suspending code does not fail.
     */
    private val _requestCloseOverlay = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val requestCloseOverlay: SharedFlow<Unit> = _requestCloseOverlay.asSharedFlow()

    /**
     * Becomes true when create fails with an HTTP conflict. In that case the overlay is not closed
     * right away but waits for the user to confirm the dialog.
     */
    private val _showCreateConflictDialog = MutableStateFlow(false)
    val showCreateConflictDialog: StateFlow<Boolean> = _showCreateConflictDialog.asStateFlow()

    private var lastScoStop: Long = 0

    /** 串行化 endSessionHard 的清理流程 */
    private val closeMutex = Mutex()

    /** 会话协程作用域 */
    private val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Routed through the manager as a UI event, so uiState, not this VM, shows the denial.
     */
    fun notifyMicrophonePermissionDenied() {
        manager.dispatch(VoiceUiEvent.MicrophonePermissionDenied)
    }

    /** 断开连接中：禁用麦克风按钮 */
    fun markOverlayClosing() {
        // compareAndSet makes repeated calls log and flip the flag only once.
        if (_overlayClosing.compareAndSet(false, true)) {
            Timber.tag("RennorioVoice").d("🔒 overlayClosing=true（禁用麦克风按钮）")
        }
    }

    /** start/pre-create 失败：通知 UI 关闭语音覆盖层 */
    private fun requestCloseOverlayAfterStartFailure() {
        // Used on every start failure except a create conflict, which goes through the dialog
        // first.
        _requestCloseOverlay.tryEmit(Unit)
    }

    fun clearCreateConflictDialog() {
        // Hides the dialog without asking the overlay to close.
        _showCreateConflictDialog.value = false
    }

    fun confirmCreateConflictDialog() {
        // Only the call that sees true clears the flag and emits, so a double tap sends one close
        // request.
        if (_showCreateConflictDialog.compareAndSet(true, false)) {
            requestCloseOverlayAfterStartFailure()
        }
    }

    /**
     * Falls back to the application context when no context is given. It returns whatever
     * AssistantEndCallSound.play reports.
     */
    suspend fun playEndCallTone(
        context: Context? = null,
        bypassThrottle: Boolean = false,
    ): Boolean {
        return AssistantEndCallSound.play(context ?: appContext, bypassThrottle)
    }

    /**
     * Continuation fields: armContinueFromLatestIfNeeded sets them before create,
     * commitLogicalConversationBeforeEnd reads and clears them, and resetAssistantSfxState clears
     * them. Volatile because coroutines write them and UI callers read them.
     */
    @Volatile private var sessionContinueAiChatSessionId: String? = null
    @Volatile private var sessionPendingChatType: String? = null
    @Volatile private var sessionPendingHistorySourceType: String? = null
    /**
     * True from the moment start accepts a request until that request aborts or its create/join
     * coroutine reaches finally. It is checked and set inside synchronized(this) in start.
     */
    @Volatile private var startRequestInFlight: Boolean = false

    /**
     * Returns this VM to a fresh-start state. Clearing startRequestInFlight here lets a new start
     * go ahead even if an earlier start coroutine has not yet reached its finally.
     */
    fun resetAssistantSfxState() {
        _overlayClosing.value = false
        startRequestInFlight = false
        sessionContinueAiChatSessionId = null
        sessionPendingChatType = null
        sessionPendingHistorySourceType = null
        BluetoothScoController.prepareForUserAssistWake()
        AssistantConnectingSfxGate.forceUnblockAndFlush(appContext, "resetAssistantSfxState")
    }
    /** 当前 VM 实例内是否曾到达 ACTIVE */
    @Volatile internal var sessionEverReachedActive = false

    /**
     * Every collector below except the global observer runs on viewModelScope, so all mirroring
     * stops when this VM is cleared.
     */
    init {
        // 镜像当前会话的 state/connected/status
        viewModelScope.launch { observeAssistSessionStateForThisInstance() }

        // 全局会话状态监听；使用守卫避免 ViewModel 重建时多次启动
        if (globalSessionStateObserverStarted.compareAndSet(false, true)) {
            // The flag is process-wide, so only one global observer runs in the process. It runs
            // on the application scope, so it keeps running after the VM that started it is cleared.
            com.example.dymestyandroid.RennorioApplication.appScope.launch { observeAssistSessionStateGlobal() }
        }

        // Copies the fields field by field into this page's ChatMessage type.
        viewModelScope.launch {
            // 映射到语音页消息列表
            manager.messages.collect(MessagesCollector(this@IntelligentAssistantVM))
        }

        viewModelScope.launch {
            // Plain mirror of the manager's flag.
            manager.isAgentTextPending.collect { pending ->
                _isAgentTextPending.value = pending
            }
        }

        viewModelScope.launch {
            // Plain mirror, with no mapping or filtering.
            manager.toolProgress.collect { msg ->
                _toolProgress.value = msg
            }
        }
        // For example, a server mode of "voice" is shown as "audio". If the UI already shows
        // audio, nothing is written or logged.
        viewModelScope.launch {
            manager.outputModeFlow.collect { mode ->
                val display = when (mode) {
                    "text" -> "text"
                    else -> "audio"   // 默认/未知按音频显示
                }
                // Writes and logs only on a real change, so repeated identical modes cause no
                // extra UI updates.
                if (display != _outputMode.value) {
                    _outputMode.value = display
                    Timber.tag("RennorioVoice").d("💾 对话输出模式 UI=%s (服务端 mode=%s)", display, mode)
                }
            }
        }
    }

    /** 助手会话 state（以 manager.state 为准） */
    private suspend fun observeAssistSessionStateForThisInstance() {
        // Maps IDLE to idle and not connected, CONNECTING to connecting, and ACTIVE to connected.
        // Nothing here ends the session or closes the overlay.
        manager.state.collect { state ->
            // 仅负责本 VM 实例“尝试连接/UI 展示”，不做 ended/dismiss 决策。
            _isConnecting.value = state == AIConvState.CONNECTING
            // The when is exhaustive over the three AIConvState values, so a new state would have
            // to be added here.
            _status.value = when (state) {
                AIConvState.IDLE -> "idle"
                AIConvState.CONNECTING -> "connecting"
                AIConvState.ACTIVE -> "connected"
            }
            _connected.value = state == AIConvState.ACTIVE
        }
    }

    /**
     * Spots a connect attempt that drops straight back to IDLE by remembering whether the previous
     * emission was CONNECTING.
     */
    private suspend fun observeAssistSessionStateGlobal() {
        // Stays null until the first emission, so an initial IDLE never counts as a dropped
        // connect. After that it holds a Boolean.
        var sessionWasConnecting: Any? = null
        manager.state.collect { state ->
            val wasConnecting = sessionWasConnecting
            sessionWasConnecting = (state == AIConvState.CONNECTING)
            // CONNECTING then IDLE stops SCO. CONNECTING, then ACTIVE, then IDLE does not, because
            // the previous value is false by the time IDLE arrives.
            if (wasConnecting == true && state == AIConvState.IDLE) {
                BluetoothScoController.stopScoForVoiceSessionEnded()
                Timber.tag("RennorioVoice").d("🧹 语音连接中断开，立即发 SCO")
            }
        }
    }

    /**
     * Called by end() and by start's failure paths before they ask the overlay to close.
     */
    fun prepareForSessionEnd() {
        // 会话结束前预置播放链
        AssistantConnectingSfxGate.ensureAgentPlaybackReady(appContext, false, "session_end_prepare")
    }

    /**
     * Fire-and-forget: it returns at once, and the teardown runs later.
     */
    fun endSessionHard(reason: String = "page_closed") {
        // 使用 appScope + NonCancellable，避免页面退出时 viewModelScope 取消导致清理中断
        com.example.dymestyandroid.RennorioApplication.appScope.launch(NonCancellable + Dispatchers.IO) {
            runEndSessionHardLocked(reason)
        }
    }

    /**
     * Runs the same teardown but suspends the caller until it completes. If the caller is
     * cancelled, join throws, but the launched teardown keeps running.
     */
    suspend fun endSessionHardAndJoin(reason: String = "user_hangup") {
        com.example.dymestyandroid.RennorioApplication.appScope
            .launch(NonCancellable + Dispatchers.IO) {
                runEndSessionHardLocked(reason)
            }
            .join()
    }

    private suspend fun runEndSessionHardLocked(reason: String = "page_closed") {
        // Overlapping calls run one after another. A second call usually finds IDLE and only takes
        // the audio-release branch.
        closeMutex.withLock {
            Timber.tag("RennorioVoice").d("🧹 ========== endSessionHard begin ==========")
            Timber.tag("RennorioVoice").d("🧹 时间戳: ${System.currentTimeMillis()}")
            Timber.tag("RennorioVoice").d("🧹 reason=$reason")

            try {
                // Keeps both teardown branches running to the end even if the surrounding
                // coroutine is cancelled.
                withContext(NonCancellable) {
                    // 第一步：关闭会话
                    Timber.tag("RennorioVoice").d("🧹 第一步：关闭会话")
                    // The branch is chosen from the state seen after the lock is taken, not from
                    // the state at the time of the call.
                    if (manager.state.value != AIConvState.IDLE) {
                        manager.end(reason = reason)
                        Timber.tag("RennorioVoice").d("🧹 ✅ manager.end() 完成")
                    } else {
                        // 已是 IDLE：仍须拆音频引擎/SCO
                        Timber.tag("RennorioVoice").d("🧹 状态已是 IDLE，仍执行 releaseAudioEngineAndScoForIdleAssistTeardown")
                        // At IDLE there is no session to end, but the audio engine and SCO may
                        // still be held, so they are released on their own.
                        manager.releaseAudioEngineAndScoForIdleAssistTeardown()
                        Timber.tag("RennorioVoice").d("🧹 ✅ IDLE 态音频栅栏已完成")
                    }

                    // SCO 由 Agora 管理
                    Timber.tag("RennorioVoice").d("🧹 ✅ 会话收束完成（SCO 交由 Agora 管理）")
                }
                Timber.tag("RennorioVoice").d("🧹 ========== endSessionHard finished ==========")
            } catch (e: Exception) {
                Timber.tag("RennorioVoice").e(e, "%s", "🧹 ❌ endSessionHard 失败: ${e.message}")
            }
        }
    }

    /**
     * Ends any non-idle session and waits up to idleWaitTimeoutMs for IDLE before calling start.
     * The glassesConnected default is evaluated on each call.
     */
    suspend fun startWhenSessionIdle(
        context: Context,
        glassesConnected: Boolean = DeviceInfoManager.isConnected,
        idleWaitTimeoutMs: Long = 8_000L,
    ) {
        // Refreshes the UI flags before reading the state, so they agree with the branch taken
        // below.
        syncUiStateFromManager()
        val sessionState = manager.state.value

        // 会话已空闲：立即发起连接
        if (sessionState == AIConvState.IDLE) {
            // The timeline still records idle_wait_done with waitedMs=0, so every launch logs that
            // step.
            Timber.tag("ConnDebug").d("🔵 会话已 IDLE，直接发起连接")
            CallLaunchTimeline.mark("idle_wait_done", CallLaunchTimeline.Relation.Async, detail = "waitedMs=0 already=IDLE")
            start(context, glassesConnected)
            return
        }

        Timber.tag("ConnDebug").w("🔵 会话非 IDLE（${sessionState}）→ endAndAwaitIdle")
        val waitStart = SystemClock.elapsedRealtime()
        // Returns whether IDLE was reached within the timeout. For example, with the default 8000
        // ms, a session still CONNECTING after 8 s gives false.
        val idleOk = manager.endAndAwaitIdle(
            reason = "assist_fallback_prepare",
            timeoutMs = idleWaitTimeoutMs,
        )
        // Measured with elapsedRealtime, so changes to the wall clock do not skew the wait time.
        val waitedMs = SystemClock.elapsedRealtime() - waitStart
        Timber.tag("ConnDebug").d("🔵 endAndAwaitIdle idleOk=$idleOk state=${manager.state.value}")
        CallLaunchTimeline.mark(
            "idle_wait_done",
            CallLaunchTimeline.Relation.Async,
            detail = "waitedMs=$waitedMs idleOk=$idleOk from=$sessionState",
        )

        // On timeout the user gets a toast and the launch timeline is closed as failed. The
        // overlay is not asked to close.
        if (!idleOk) {
            ToastUtils.showShort(context, R.string.translate_connecting)
            startRequestInFlight = false
            CallLaunchTimeline.mark("start_abort", CallLaunchTimeline.Relation.Sync, detail = "reason=idle_wait_timeout")
            CallLaunchTimeline.end("fail_idle_wait")
            return
        }

        // The state changed during the wait, so the UI flags are refreshed again before starting.
        syncUiStateFromManager()
        Timber.tag("ConnDebug").d("🔵 ✅ 会话可连接，发起连接")
        start(context, glassesConnected)
    }

    /**
     * Sets the three flows from the current manager state in one step, using the same mapping as
     * the observer, without waiting for its next emission.
     */
    private fun syncUiStateFromManager() {
        when (manager.state.value) {
            AIConvState.IDLE -> {
                _isConnecting.value = false
                _connected.value = false
                _status.value = "idle"
            }
            AIConvState.CONNECTING -> {
                _isConnecting.value = true
                _connected.value = false
                _status.value = "connecting"
            }
            AIConvState.ACTIVE -> {
                _isConnecting.value = false
                _connected.value = true
                _status.value = "connected"
            }
        }
    }

    /** create 前解析续聊使用的 aiChatSessionId */
    private suspend fun armContinueFromLatestIfNeeded(context: Context): String? {
        // take consumes the handed-off id, and a blank id counts as none. Chat type and history
        // source are only peeked, so they stay armed.
        val pendingId = AiChatVoiceContinuityHandoff
            .takeContinueAiChatSessionId()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val pendingChatType = AiChatVoiceContinuityHandoff.peekPendingChatType()
        val pendingHistorySourceType = AiChatVoiceContinuityHandoff.peekPendingHistorySourceType()
        // A handed-off id takes priority over the default open mode.
        if (pendingId != null) {
            var resolvedChatType = pendingChatType
            // An explicit source is kept as is; otherwise one is derived from chat type or id (see
            // resolveHistorySourceType).
            var resolvedHistorySourceType =
                resolveHistorySourceType(pendingId, pendingHistorySourceType, pendingChatType)
            // 仅在 pending 来源为空时 begin，避免覆盖已有 pending
            if (AiChatVoiceContinuityHandoff.peekPendingHistorySourceType().isNullOrBlank()) {
                // begin re-arms the handoff with the derived source. The take right after it
                // discards the id that begin stored, and the peeks that follow let any values
                // begin normalized replace the local ones.
                AiChatVoiceContinuityHandoff.beginContinueFromChat(
                    aiChatSessionId = pendingId,
                    chatType = pendingChatType,
                    historySourceType = resolvedHistorySourceType,
                )
                AiChatVoiceContinuityHandoff.takeContinueAiChatSessionId()
                resolvedChatType = AiChatVoiceContinuityHandoff.peekPendingChatType() ?: resolvedChatType
                resolvedHistorySourceType =
                    AiChatVoiceContinuityHandoff.peekPendingHistorySourceType()
                        ?: resolvedHistorySourceType
            }
            // Local history is loaded only if no history snapshot is already in the handoff.
            if (
                AiChatVoiceContinuityHandoff.peekContinuedHistory().isNullOrEmpty()
            ) {
                prepareContinuedHistoryFromLocalCache(
                    context,
                    pendingId,
                    resolvedHistorySourceType,
                )
            }
            // Stored so commitLogicalConversationBeforeEnd can write the same conversation back
            // when the call ends.
            sessionContinueAiChatSessionId = pendingId
            sessionPendingChatType = resolvedChatType
            sessionPendingHistorySourceType = resolvedHistorySourceType
            Timber.tag("ConnDebug").d(
                "%s",
                "🔵 continue from pending handoff id=${pendingId.take(8)} source=$resolvedHistorySourceType chatType=$resolvedChatType",
            )
            CallLaunchTimeline.mark(
                "continue_id_ready",
                CallLaunchTimeline.Relation.Async,
                detail = "source=handoff id=${pendingId.take(8)} hist=$resolvedHistorySourceType",
            )
            return pendingId
        }

        // Without a handed-off id, the user's default open mode decides whether to continue a
        // conversation.
        val openMode = AssistantPrefs.getDefaultOpenMode(context)
        // 仅 lastSession 时解析最近会话
        val shouldResolveLatest = openMode == "lastSession"
        // Any mode other than lastSession starts a new conversation. The fields are cleared so an
        // id from an earlier start is not committed by mistake.
        if (!shouldResolveLatest) {
            // 其他打开模式：新建会话，不接续
            sessionContinueAiChatSessionId = null
            sessionPendingChatType = null
            sessionPendingHistorySourceType = null
            Timber.tag("ConnDebug").d("%s", "🔵 openMode=$openMode skip_resolve → new session")
            CallLaunchTimeline.mark(
                "continue_id_ready",
                CallLaunchTimeline.Relation.Async,
                detail = "openMode=$openMode skip_resolve",
            )
            return null
        }
        // Start time for the api timeline entry, which logs how long resolving the latest session
        // took.
        val latestResolveStart = SystemClock.elapsedRealtime()
        val resolved = LatestAssistantSessionResolver.resolve(context)
        // With nothing to continue, the fields are cleared and null is returned, so create runs
        // without a session id.
        if (resolved == null) {
            sessionContinueAiChatSessionId = null
            sessionPendingChatType = null
            sessionPendingHistorySourceType = null
            CallLaunchTimeline.api(
                "continue_id_ready",
                "latest_session_resolve",
                latestResolveStart,
                ok = false,
                detail = "source=none openMode=$openMode preferCall=false",
            )
            return null
        }
        CallLaunchTimeline.api(
            "continue_id_ready",
            "latest_session_resolve",
            latestResolveStart,
            ok = true,
            detail = "source=${resolved.historySourceType} id=${resolved.aiChatSessionId.take(8)} openMode=$openMode preferCall=false",
        )
        // Follows the same begin, load, take and peek order as the handoff branch. The take
        // consumes the id that begin armed.
        AiChatVoiceContinuityHandoff.beginContinueFromChat(
            aiChatSessionId = resolved.aiChatSessionId,
            chatType = resolved.chatType,
            historySourceType = resolved.historySourceType,
        )
        prepareContinuedHistoryFromLocalCache(
            context,
            resolved.aiChatSessionId,
            resolved.historySourceType,
        )
        // If the handoff returns no usable id, the resolved id is used, so this branch always
        // returns a non-null id.
        val id = AiChatVoiceContinuityHandoff
            .takeContinueAiChatSessionId()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: resolved.aiChatSessionId
        val finalChatType =
            AiChatVoiceContinuityHandoff.peekPendingChatType() ?: resolved.chatType
        val finalHistorySourceType =
            AiChatVoiceContinuityHandoff.peekPendingHistorySourceType()
                ?: resolved.historySourceType

        sessionContinueAiChatSessionId = id
        sessionPendingChatType = finalChatType
        sessionPendingHistorySourceType = finalHistorySourceType
        Timber.tag("ConnDebug").d(
            "%s",
            "🔵 continue from latest history id=${id.take(8)} source=$finalHistorySourceType chatType=$finalChatType openMode=$openMode preferCall=false",
        )
        return id
    }

    /**
     * Never returns an empty string. Examples: source " ai_chat " gives "ai_chat"; no source with
     * chatType "Voice" gives "ai_voice"; no source with chatType "text" gives "ai_chat"; no source
     * or chatType with an id starting "ds1_" gives "ai_chat"; anything else gives "ai_voice".
     */
    private fun resolveHistorySourceType(
        aiChatSessionId: String,
        historySourceType: String?,
        chatType: String?,
    ): String {
        val explicit = historySourceType?.trim().orEmpty()
        if (explicit.isNotEmpty()) return explicit
        val normalizedChatType = chatType?.trim().orEmpty()
        return when {
            normalizedChatType.equals("voice", ignoreCase = true) -> "ai_voice"
            normalizedChatType.isNotEmpty() -> "ai_chat"
            aiChatSessionId.startsWith("ds1_", ignoreCase = true) -> "ai_chat"
            else -> "ai_voice"
        }
    }

    /**
     * Looks for history in three places in turn: a snapshot already in the handoff, then warm
     * transcript messages for this id and source, then the on-disk cache. If all three are empty,
     * nothing is prepared.
     */
    private suspend fun prepareContinuedHistoryFromLocalCache(
        context: Context,
        aiChatSessionId: String,
        historySourceType: String?,
    ) {
        val existing = AiChatVoiceContinuityHandoff.peekContinuedHistory()
        if (!existing.isNullOrEmpty()) {
            Timber.tag("ConnDebug").d(
                "%s",
                "prepareContinuedHistory skip: existing snapshot id=${aiChatSessionId.take(8)}",
            )
            return
        }
        // Passes a null chatType, so the source here depends only on the explicit value or the id
        // prefix.
        val source = resolveHistorySourceType(aiChatSessionId, historySourceType, null)
        val warm = AiChatVoiceContinuityHandoff.peekWarmTranscriptMessages(aiChatSessionId, source)
        if (!warm.isNullOrEmpty()) {
            AiChatVoiceContinuityHandoff.prepareContinuedHistory(warm)
            Timber.tag("ConnDebug").d(
                "%s",
                "prepareContinuedHistory fromWarm count=${warm.size} id=${aiChatSessionId.take(8)} source=$source",
            )
            return
        }
        // The cache read may touch storage, so it runs on the IO dispatcher.
        val cached = withContext(Dispatchers.IO) {
            prepareContinuedHistoryMsgs(
                context = context,
                source = source,
                conversationId = aiChatSessionId,
            )
        }
        // A miss is only logged, and create goes ahead without continued history.
        if (cached.isEmpty()) {
            Timber.tag("ConnDebug").d(
                "%s",
                "prepareContinuedHistory miss count=0 id=${aiChatSessionId.take(8)} source=$source (seed will detail)",
            )
            return
        }
        AiChatVoiceContinuityHandoff.prepareContinuedHistory(cached)
        Timber.tag("ConnDebug").d(
            "%s",
            "prepareContinuedHistory fromCache count=${cached.size} id=${aiChatSessionId.take(8)} source=$source",
        )
    }

    /**
     * 语音关闭/挂断前调用：将逻辑会话写入 handoff，供返回后续聊。
     * 优先使用 manager 当前的 aiChatSessionId，否则使用 pending continue id。
     */
    fun commitLogicalConversationBeforeEnd() {
        // The manager's live session id wins over the id armed before create, and blank ids count
        // as missing.
        val logicalId = manager.currentAiChatSessionId()?.trim()?.takeIf { it.isNotEmpty() }
            ?: sessionContinueAiChatSessionId?.trim()?.takeIf { it.isNotEmpty() }
        if (logicalId == null) {
            Timber.tag("RennorioVoice").d("commitLogicalConversationBeforeEnd skip: empty logicalId")
            return
        }
        // The source is taken in this order: the manager's uiState, then the pending source, then
        // "ai_voice".
        val historySourceType =
            (
                manager.uiState.value.historySourceType?.trim()?.takeIf { it.isNotEmpty() }
                    ?: sessionPendingHistorySourceType
                    ?: "ai_voice"
                )
        // 无 pending chatType 时：ai_voice 来源或未知均按 voice
        val chatType = sessionPendingChatType
            ?: manager.uiState.value.historySourceType?.let { src ->
                if (src.equals("ai_voice", ignoreCase = true)) "voice" else null
            }
            ?: "voice"
        // Schedule cards from the manager's current messages, grouped by user-turn ordinal, so
        // they can be restored with the conversation.
        val scheduleCardsByUserTurn = VoiceScheduleCardHandoff.cardsByUserOrdinal(manager.messages.value)
        AiChatVoiceContinuityHandoff.commitLogicalConversationForReturn(
            aiChatSessionId = logicalId,
            chatType = chatType,
            historySourceType = historySourceType,
            scheduleCardsByUserOrdinal = scheduleCardsByUserTurn,
        )
        // Cleared once committed, so a second call without a new start can only use the manager's
        // own id.
        sessionContinueAiChatSessionId = null
        sessionPendingChatType = null
        sessionPendingHistorySourceType = null
        Timber.tag("RennorioVoice").d(
            "%s",
            "commitLogicalConversationBeforeEnd id=${logicalId.take(8)} hist=$historySourceType chatType=$chatType scheduleCardTurns=${scheduleCardsByUserTurn.size}",
        )
    }

    /**
     * Does not suspend. The guards run synchronously, and user lookup, continuation, create and
     * join run in a viewModelScope coroutine.
     */
    fun start(context: Context, glassesConnected: Boolean = DeviceInfoManager.isConnected) {
        Timber.tag("ConnDebug").d("🔵 ========== 开始连接 ==========")
        Timber.tag("ConnDebug").d("🔵 时间戳: ${System.currentTimeMillis()}")
        syncUiStateFromManager()
        val sessionState = manager.state.value
        Timber.tag(
            "ConnDebug",
        ).d("%s", "🔵 UI: connecting=${_isConnecting.value}, connected=${_connected.value}; manager=$sessionState glassesConnected=$glassesConnected")
        // Synchronizing on this VM makes the check and set of the flag a single step. Every return
        // after this point clears the flag, either directly or in the coroutine's finally.
        synchronized(this) {
            if (startRequestInFlight) {
                Timber.tag("ConnDebug").w("🔵 ⚠️ startRequestInFlight=true，跳过重复启动")
                CallLaunchTimeline.mark("start_abort", CallLaunchTimeline.Relation.Sync, detail = "reason=start_request_in_flight")
                return
            }
            startRequestInFlight = true
        }

        // sessionState was read before the lock, so these checks use the state as it was at entry.
        if (sessionState == AIConvState.CONNECTING) {
            Timber.tag("ConnDebug").w("🔵 ⚠️ manager 已在连接中，跳过重复连接")
            startRequestInFlight = false
            CallLaunchTimeline.mark("start_abort", CallLaunchTimeline.Relation.Sync, detail = "reason=manager_connecting")
            return
        }

        if (sessionState == AIConvState.ACTIVE) {
            Timber.tag("ConnDebug").w("🔵 ⚠️ manager 已连接，跳过")
            startRequestInFlight = false
            CallLaunchTimeline.mark("start_abort", CallLaunchTimeline.Relation.Sync, detail = "reason=manager_active")
            return
        }

        // Do not start the assistant while a recording is active.
        if (RecordingSessionGate.isRecordingActive(context)) {
            // The recording guard comes after the flag is set, so it too must clear the flag
            // before returning.
            ToastUtils.showShort(context, R.string.recording_in_progress_stop_before_continue)
            startRequestInFlight = false
            CallLaunchTimeline.mark("start_abort", CallLaunchTimeline.Relation.Sync, detail = "reason=recording_active")
            CallLaunchTimeline.end("fail_recording")
            return
        }

        val nowMs = System.currentTimeMillis()
        Timber.tag("ConnDebug").d("🔵 开始发起连接，时间戳：$nowMs，当前状态：${_status.value}")
        CallLaunchTimeline.mark("start_begin", CallLaunchTimeline.Relation.Sync, CallLaunchTimeline.UiPoint.Connecting, "glasses=$glassesConnected")

        // 确保 BLE 桥接已运行
        BleBridgeHelper.ensureBleBridgeRunning(context)

        // 前台 Mic 守护
        context.startMicGuard()
        // The wake preparation and mic guard run before the coroutine starts, so they are in place
        // before any network work.
        BluetoothScoController.prepareForUserAssistWake()

        // Reset synchronously before the coroutine starts, so handoff state from an earlier
        // session cannot leak into this create.
        manager.resetHandoffForNewStart()
        CallLaunchTimeline.mark("prepare_wake", CallLaunchTimeline.Relation.Sync, detail = "micGuard+prepareForUserAssistWake")
        viewModelScope.launch {
            try {
                val user = withContext(Dispatchers.IO) { UserPrefs.loadUser(context) }
                // With no stored user or id, a new random UUID is used, which differs on each
                // start.
                val uid = user?.id?.toString() ?: UUID.randomUUID().toString()
                // Must run before preCreateSession, because the id it returns is passed to create.
                val aiChatSessionIdForCreate = armContinueFromLatestIfNeeded(context)
                Timber.tag("ConnDebug").d(
                    "%s",
                    "🔵 preCreateSession uid=$uid continue=${aiChatSessionIdForCreate?.take(8)}",
                )

                // 先建 session，再 join
                val selectedResources = RealtimeVoiceDemoScope.selectedResources.takeIf { it.isNotEmpty() }
                // Empty lists are sent as null rather than as empty collections.
                val skillIds = RealtimeVoiceDemoScope.skillIds.takeIf { it.isNotEmpty() }
                // The default mute state depends on the assist surface and on whether glasses are
                // connected when start is called.
                manager.preCreateSession(
                    uid = uid,
                    webUUID = "YOUR_AGENT_ID",
                    selectedResources = selectedResources,
                    skillIds = skillIds,
                    textOnlyResponse = true,
                    // 默认静音状态取决于助手入口与眼镜连接
                    muted = AssistantMuteDefaults.defaultMuted(
                        AssistantMuteDefaults.Surface.AssistFallback,
                        glassesConnected,
                    ),
                    aiChatSessionId = aiChatSessionIdForCreate,
                )
                // Joins only if create moved the state off IDLE. If it is still IDLE there is
                // nothing to join, so the launch is treated as failed and the overlay is closed.
                if (manager.state.value != AIConvState.IDLE) {
                    manager.joinPreparedSession()
                    Timber.tag("ConnDebug").d("🔵 ✅ joinPreparedSession 完成")
                } else {
                    Timber.tag("ConnDebug").w("🔵 ⚠️ preCreate 后仍为 IDLE，跳过 join → dismiss")
                    prepareForSessionEnd()
                    CallLaunchTimeline.mark("start_abort", CallLaunchTimeline.Relation.Async, detail = "reason=pre_create_idle")
                    CallLaunchTimeline.end("fail_pre_create_idle")
                    requestCloseOverlayAfterStartFailure()
                }
            } catch (e: Exception) {
                Timber.tag("ConnDebug").e(e, "%s", "🔵 ❌ 启动连接失败: ${e.message}")
                Timber.tag("ConnDebug").e("🔵 ❌ 异常堆栈: ${e.stackTraceToString()}")
                prepareForSessionEnd()
                CallLaunchTimeline.mark("create_fail", CallLaunchTimeline.Relation.Async, detail = "reason=${e.message}")
                CallLaunchTimeline.end("fail_create")
                // A create conflict, judged from the exception message, shows the dialog; the
                // overlay then closes on confirmation. Any other failure closes the overlay at
                // once.
                if (VoiceAudioPolicy.isVoiceCreateHttpConflict(e.message)) {
                    Timber.tag("ConnDebug").i("🔵 create 409 → show request failed dialog")
                    _showCreateConflictDialog.value = true
                } else {
                    requestCloseOverlayAfterStartFailure()
                }
            } finally {
                // Runs on success, failure and cancellation, so a later start is never blocked by
                // this attempt.
                startRequestInFlight = false
            }
        }
        Timber.tag("ConnDebug").d("🔵 start() 方法执行完成")
    }

    /**
     * Soft hang-up: prepares playback, plays the end tone, then calls endAsync. needEnd is
     * captured before the launch, so the decision uses the state at call time.
     */
    fun end(context: Context? = null) {
        Timber.tag("VMEndDebug").d("🔴 ========== 结束连接 ==========")
        Timber.tag("VMEndDebug").d("🔴 时间戳: ${System.currentTimeMillis()}")
        Timber.tag(
            "VMEndDebug",
        ).d("🔴 执行end，当前状态: _isConnecting=${_isConnecting.value}, _connected=${_connected.value}, _status=${_status.value}")
        Timber.tag("VMEndDebug").d("🔴 AIConversationManager 状态: ${manager.state.value}")

        // 会话结束前预置播放链
        prepareForSessionEnd()

        val ctx = context ?: appContext
        val needEnd = (manager.state.value != AIConvState.IDLE)
        viewModelScope.launch {
            try {
                // The tone is awaited before endAsync, so it plays first. finally makes sure
                // endAsync still runs if the tone throws.
                playEndCallTone(context = ctx, bypassThrottle = true)
            } catch (e: Exception) {
                Timber.tag("VMEndDebug").e(e, "%s", "🔴 BLE 结束反馈异常: ${e.message}")
            } finally {
                if (needEnd) {
                    Timber.tag("VMEndDebug").d("🔴 调用 endAsync（对齐 Call leaveCallPage）")
                    manager.endAsync(reason = "user_hangup")
                } else {
                    Timber.tag("VMEndDebug").d("🔴 已 IDLE，跳过 endAsync")
                }
            }
        }
        Timber.tag("VMEndDebug").d("🔴 end() 方法执行完成")
    }

    /** 全局状态观察器启动标记，避免 VM 重建后重复启动 */
    companion object {
        /**
         * One flag shared by all instances in the process. It guards
         * observeAssistSessionStateGlobal.
         */
        private val globalSessionStateObserverStarted = AtomicBoolean(false)
    }

    override fun onCleared() {
        super.onCleared()
        // The global observer runs on the application scope, so its flag stays set here.
        // 取消协程作用域，避免内存泄漏
        sessionScope.cancel()
        Timber.tag("RennorioVoice").d("🧹 ViewModel onCleared: sessionScope 已取消")
    }

    /**
     * The start-or-end choice is made inside the coroutine, from the live manager state when it
     * runs.
     */
    fun toggleStartEnd(context: Context, glassesConnected: Boolean = DeviceInfoManager.isConnected) {
        Timber.tag("ConnDebug").d("🔄 ========== 切换连接状态 ==========")
        Timber.tag("ConnDebug").d("🔄 时间戳: ${System.currentTimeMillis()}")
        Timber.tag(
            "ConnDebug",
        ).d("🔄 当前状态: _connected=${_connected.value}, _isConnecting=${_isConnecting.value}, _status=${_status.value}")
        Timber.tag("ConnDebug").d("🔄 AIConversationManager 状态: ${manager.state.value}")
        viewModelScope.launch {
            // 已连接或连接中时结束，否则等待空闲后启动
            val currentState = manager.state.value
            // CONNECTING counts as active here, so toggling during a connect ends it rather than
            // starting a second one.
            if (currentState == AIConvState.ACTIVE || currentState == AIConvState.CONNECTING) {
                Timber.tag("ConnDebug").d("🔄 当前已连接或连接中，执行 end()")
                end(context)
            } else {
                Timber.tag("ConnDebug").d("🔄 当前未连接，执行 startWhenSessionIdle()")
                startWhenSessionIdle(context, glassesConnected)
            }
        }
    }

    /**
     * Checks acceptsUserInput synchronously and drops text while input is closed or the session is
     * ending. Send failures are only logged and never reach the UI.
     */
    fun sendUserText(text: String) {
        Timber.tag("ChatDebug").d("📤 ========== 发送用户文本 ==========")
        Timber.tag("ChatDebug").d("📤 文本: ${text.take(100)}")
        Timber.tag("ChatDebug").d("📤 当前状态: ${manager.state.value}")
        val uiState = manager.uiState.value
        if (!uiState.acceptsUserInput) {
            Timber.tag("ChatDebug").w("📤 跳过发送：inputClosed/Ending phase=${uiState.phase}")
            return
        }
        viewModelScope.launch {
            try {
                manager.send(text)
                Timber.tag("ChatDebug").d("📤 ✅ 文本发送成功")
            } catch (e: Exception) {
                Timber.tag("ChatDebug").e(e, "%s", "📤 ❌ 文本发送失败: ${e.message}")
            }
        }
    }

    /**
     * Delegates directly to the manager and leaves the session state unchanged.
     */
    fun stopPlaybackImmediately() {
        manager.stopPlaying()
    }
}
