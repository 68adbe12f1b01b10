/*
 * Holds the AI chat screen's state as a StateFlow and its one-shot effects as a SharedFlow, and
 * logs analytics for chat activity. bootstrap stores the route arguments and cancels any earlier
 * new-session and bootstrap jobs. It then launches a fresh bootstrap job that resets the state and
 * loads the session, tagged with a generation number so that an outdated load cannot clear the
 * loading flag. awaitSessionBootstrap and awaitNewSessionReady let other suspend code wait for
 * those jobs. Reply timing runs from trackReplyStart to trackReplyResult and is logged with the
 * chat type and recording id taken from the state and the route arguments.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.utils.AudioQueueManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AiChatViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val appCtx: Application = application
    private val repository = AiChatRepository()
    private val streamCtrl = AiChatStreamController()
    /**
     * Created lazily on first use and tied to viewModelScope, so its coroutines are cancelled when
     * the ViewModel is cleared.
     */
    private val audioQueueManager by lazy { AudioQueueManager(appCtx, viewModelScope) }

    private val _uiState = MutableStateFlow(AiChatUiState())
    val uiState: StateFlow<AiChatUiState> = _uiState.asStateFlow()

    /**
     * With no replay, an effect emitted while no collector is subscribed is dropped. The extra
     * buffer lets up to 32 effects wait for slow collectors before emit suspends.
     */
    private val _effects = MutableSharedFlow<AiChatEffect>(extraBufferCapacity = 32)
    val effects: SharedFlow<AiChatEffect> = _effects.asSharedFlow()

    /**
     * update may call transform more than once if another write races it, so transform must only
     * derive a new state from its argument.
     */
    private fun setState(transform: (AiChatUiState) -> AiChatUiState) {
        _uiState.update(transform)
    }

    /** 是否绑定了录音或操作单资源。 */
    private var resourceBound = false
    private var routeChatTypeArg: String = "recording"
    /**
     * Non-positive means no recording, and getRecordingServerIdForApi turns it into null.
     */
    private var routeRecordingServerIdArg: Long = -1L
    private var routeOperationIdArg: String = ""
    /** 为 true 时，bootstrap 结束后不复位加载状态。 */
    private var preferBlankNewSession = false
    private var newSessionJob: Job? = null
    private var bootstrapJob: Job? = null
    /**
     * Incremented by every bootstrap call. A bootstrap job may only reset isLoading while its
     * captured value still equals this counter.
     */
    private var sessionGeneration = 0

    private var activeStreamAssistantKey: String? = null
    private var activeStreamIsRegenerate = false
    private var activeStreamReceivedDelta = false
    private var lastStreamSuggestions: List<String>? = null
    private var locationFlowGeneration = 0L
    private var locationRequiredPromptText: String? = null
    private var manualStopRequested = false
    private var pendingLocationAssistantKey: String? = null
    private var pendingLocationContextId: String? = null
    private var pendingLocationRequestId: String? = null
    private var pendingSendDuringBootstrap: PendingSendRequest? = null
    private var pendingSendJob: Job? = null
    private var streamIdleJob: Job? = null
    private var streamingDeltaAssistantKey: String? = null
    private var streamingDeltaFlushJob: Job? = null
    private val streamingDeltaBuffer = StringBuilder()
    private val reloadMutex = Mutex()

    private fun getChatTypeForApi(): String {
        // The state's effective chat type wins over the route argument. For example, a null
        // effective type with a route value of "  " trims to blank and yields "recording".
        val raw = _uiState.value.effectiveChatType ?: routeChatTypeArg.trim()
        return raw.ifBlank { "recording" }
    }

    private fun getRecordingServerIdForApi(): Long? =
        routeRecordingServerIdArg.takeIf { it > 0L }

    private fun logAiChatEvent(
        action: String,
        resultCode: Int? = 1,
        durationMs: Int? = null,
        extras: Map<String, String>? = null
    ) {
        val state = _uiState.value
        DetailAnalytics.logAiChat(
            context = appCtx,
            action = action,
            chatType = getChatTypeForApi(),
            recordingId = getRecordingServerIdForApi(),
            clientSessionId = state.activeSessionId,
            resultCode = resultCode,
            durationMs = durationMs,
            extras = extras
        )
    }

    /**
     * 0 means no reply is being timed.
     */
    private var activeReplyStartedAt = 0L
    private var activeReplyRequestKind: String = "send"

    private fun trackReplyStart(requestKind: String) {
        activeReplyStartedAt = SystemClock.elapsedRealtime()
        activeReplyRequestKind = requestKind
    }

    private fun trackReplyResult(success: Boolean, reason: String? = null) {
        // Because the start time is reset below, a second result call for the same reply logs
        // nothing.
        if (activeReplyStartedAt <= 0L) return
        // elapsedRealtime is monotonic. A start of 10000 and a current reading of 12350 log 2350
        // ms, and negative values are clamped to 0.
        val durationMs = (SystemClock.elapsedRealtime() - activeReplyStartedAt).toInt().coerceAtLeast(0)
        activeReplyStartedAt = 0L
        val extras = buildMap {
            put("request_kind", activeReplyRequestKind)
            // A reason is attached only to failures, and only when it is not blank.
            if (!success && !reason.isNullOrBlank()) {
                put("reason", reason)
            }
        }
        logAiChatEvent(
            action = "message_reply_result",
            resultCode = if (success) 1 else 0,
            durationMs = durationMs,
            extras = extras
        )
    }

    /**
     * 更新当前 ViewModel 实例的业务上下文并触发会话加载。
     */
    fun bootstrap(sessionIdArg: String, recordingServerIdArg: Long, chatTypeArg: String, operationIdArg: String = "") {
        routeChatTypeArg = chatTypeArg
        routeRecordingServerIdArg = recordingServerIdArg
        routeOperationIdArg = operationIdArg.trim()
        // Bound when the recording id is positive or the trimmed operation id is non-empty. For
        // example, -1 with " abc " gives true.
        resourceBound = recordingServerIdArg > 0L || routeOperationIdArg.isNotBlank()
        preferBlankNewSession = false
        newSessionJob?.cancel()
        newSessionJob = null
        // Captured before launch so the finally block can tell whether a newer bootstrap has since
        // started.
        val gen = ++sessionGeneration
        bootstrapJob?.cancel()
        bootstrapJob = viewModelScope.launch {
            // Clears the active session and flags first. The session list is emptied only for
            // bound resources; otherwise the previous list stays shown.
            setState {
                it.copy(
                    activeSessionId = "",
                    chatType = null,
                    suggestions = emptyList(),
                    isLoading = false,
                    isStreaming = false,
                    sessionItems = if (resourceBound) emptyList() else it.sessionItems,
                    sessionListTotalElements = if (resourceBound) 0 else it.sessionListTotalElements
                )
            }
            try {
                // 加载须在 bootstrapJob 内完成，awaitSessionBootstrap 只 join 本 job
                coroutineScope {
                    // coroutineScope does not return until every child launched inside it
                    // finishes, so the finally block runs only after loading has fully ended.
                    bootstrapSession(sessionIdArg, recordingServerIdArg, this@AiChatViewModel, gen)
                }
            } finally {
                // Also runs when the job is cancelled. The generation check keeps a superseded job
                // from touching the newer job's loading state.
                if (gen == sessionGeneration && !preferBlankNewSession) {
                    setState { it.copy(isLoading = false) }
                }
            }
        }
    }

    /**
     * 先用本地数据加载会话列表与消息。
     * openSessionId：已知要进入的会话；为空则从本地列表中选择优先会话。返回最终进入的会话 id。
     */
    private suspend fun applyLocalFirstFrame(openSessionId: String): String {
        // The list is filtered by chat type only when a resource is bound; null loads it
        // unfiltered.
        val effCt = if (resourceBound) {
            val f = routeChatTypeArg.trim()
            f.ifBlank { "recording" }
        } else {
            null
        }
        loadSessionListFromLocal(effCt)
        var sid = openSessionId.trim()
        // With no session id given, the preferred one is picked from the list that was just loaded
        // locally. If none is found, sid stays blank and no messages are shown.
        if (sid.isBlank()) {
            pickPreferredSession(_uiState.value.sessionItems)?.let { cs ->
                sid = cs.sessionId
                setState {
                    it.copy(
                        activeSessionId = cs.sessionId,
                        chatType = cs.chatType.trim().ifBlank { null }
                    )
                }
            }
        } else {
            setState { it.copy(activeSessionId = sid) }
        }
        if (sid.isNotBlank()) {
            showLocalSessionMessages(sid)
        }
        return sid
    }

    private suspend fun awaitSessionBootstrap() {
        // Returns at once when there is no job or the job has already completed.
        bootstrapJob?.join()
    }

    private suspend fun awaitNewSessionReady() {
        newSessionJob?.join()
    }

    private companion object {
        /**
         * Both values are in milliseconds.
         */
        private const val STREAMING_DELTA_BATCH_MS = 50L
        private const val STREAM_IDLE_TIMEOUT_MS = 4000L
    }
}
