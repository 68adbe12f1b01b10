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
import com.example.dymestyandroid.R
import com.example.dymestyandroid.analytics.DetailAnalytics
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.RestartStreamChatReq
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.api.StreamChatReq
import com.example.dymestyandroid.api.httpErrorDetailForDiagnostics
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore
import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationResumeReq
import com.example.dymestyandroid.assistant.location.resolveLocationUpdateFailureMessage
import com.example.dymestyandroid.assistant.location.shouldResumeAfterLocationUpdate
import com.example.dymestyandroid.assistant.location.withOptionalDecline
import com.example.dymestyandroid.data.aichat.AiChatMessageStore
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aichat.AiChatSessionMerge
import com.example.dymestyandroid.data.aichat.AiChatSessionStore
import com.example.dymestyandroid.data.aichat.assistantOrdinalInConversation
import com.example.dymestyandroid.data.aichat.findAssistantBubbleAfterReload
import com.example.dymestyandroid.data.aichat.normalizeApiMessagesForDisplay
import com.example.dymestyandroid.data.aichat.preserveLocalTrailingAssistantAnswerIfMissingFromApi
import com.example.dymestyandroid.data.aichat.resolveRegenerateBubbleIndex
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import com.example.dymestyandroid.storage.AiChatPrefs
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.ToastUtils
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber

class AiChatViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Passed to AiChatMessageIdCache on every id write.
     */
    internal val appCtx: Application = application
    internal val repository = AiChatRepository()
    // --- Streaming ---
    /**
     * Owns the resume stream that postAiChatLocationUpdateAndMaybeResume starts after a successful
     * update.
     */
    internal val streamCtrl = AiChatStreamController()
    /**
     * Created lazily on first use and tied to viewModelScope, so its coroutines are cancelled when
     * the ViewModel is cleared.
     */
    private val audioQueueManager by lazy { AudioQueueManager(appCtx, viewModelScope) }

    internal val _uiState = MutableStateFlow(AiChatUiState())
    val uiState: StateFlow<AiChatUiState> = _uiState.asStateFlow()

    /**
     * With no replay, an effect emitted while no collector is subscribed is dropped. The extra
     * buffer lets up to 32 effects wait for slow collectors before emit suspends.
     *
     * This flow has no replay, so an effect emitted while nothing is collecting is not delivered
     * later.
     */
    internal val _effects = MutableSharedFlow<AiChatEffect>(extraBufferCapacity = 32)
    val effects: SharedFlow<AiChatEffect> = _effects.asSharedFlow()

    /**
     * update may call transform more than once if another write races it, so transform must only
     * derive a new state from its argument.
     */
    internal fun setState(transform: (AiChatUiState) -> AiChatUiState) {
        _uiState.update(transform)
    }

    /** 是否绑定了录音或操作单资源。 */
    internal var resourceBound = false
    internal var routeChatTypeArg: String = "recording"
    /**
     * Non-positive means no recording, and getRecordingServerIdForApi turns it into null.
     *
     * A value of 0 or below counts as absent, and persistLastOpenedSession then falls back to the
     * session's own audioRecordId.
     */
    internal var routeRecordingServerIdArg: Long = -1L
    internal var routeOperationIdArg: String = ""
    /**
     * 为 true 时，bootstrap 结束后不复位加载状态。
     *
     * When true, a server list that lacks the active session keeps the local row for it.
     *
     * When true, reconcile never switches to another listed session or creates one. It keeps the
     * current id or returns an empty string.
     *
     * Set true by startNewChatSession; while true, syncSessionBeforeStream creates a new session
     * instead of adopting one from the list, and regenerate fails when no id is active.
     *
     * When true and no session id is active yet, sends go through the queued bootstrap path
     * instead of the direct one.
     */
    internal var preferBlankNewSession = false
    internal var newSessionJob: Job? = null
    private var bootstrapJob: Job? = null
    /**
     * Incremented by every bootstrap call. A bootstrap job may only reset isLoading while its
     * captured value still equals this counter.
     *
     * Captured when a reload starts and compared after the fetch returns; any mismatch discards
     * the fetched result without touching state.
     *
     * Incremented only in startNewChatSession; each new-chat job is launched with the value
     * current at that moment.
     *
     * 切换会话时递增。
     */
    internal var sessionGeneration = 0

    /**
     * These three fields are set together in beginAssistantStreamUi and cleared together in
     * rollbackAssistantStreamUi.
     *
     * Cleared by finalizeStreamingUi once the streaming UI is ended.
     *
     * stopStreamingGeneration uses this key first and otherwise falls back to the last assistant
     * message still marked isStreaming.
     */
    private var activeStreamAssistantKey: String? = null
    /**
     * Reset to false at the start of every normal send, so a later stream is not treated as a
     * regenerate.
     *
     * Reset to false before a retry launches its stream through launchNormalStream.
     */
    private var activeStreamIsRegenerate = false
    /**
     * Read and reset to false by each completion callback, so the next stream starts from false.
     * Its value decides whether a stopped or regenerate stream counts as having produced text.
     *
     * 本轮流里是否已收到过任意 text delta。
     */
    private var activeStreamReceivedDelta = false
    /**
     * 最近一次流式返回的 suggestions，reloadMessagesFromApi 完成后补回最后一条 assistant 气泡
     *
     * 当前流式回复的推荐问题
     */
    private var lastStreamSuggestions: List<String>? = null
    /**
     * 位置链路代号：放弃当前流时 +1。
     *
     * 单调递增，用于丢弃过期的定位结果。
     *
     * Read when the IO call returns and inside the resume callbacks; a captured flowGen that
     * differs from this value means the work is stale and must not touch state.
     */
    internal var locationFlowGeneration = 0L
    /**
     * Last-resort text for an idle bubble whose own content and server text are both blank.
     */
    private var locationRequiredPromptText: String? = null
    /**
     * Set before the controller is cancelled in startNewChatSession, which marks the stop as
     * user-requested.
     *
     * Read-and-clear flag: consumeManualStopRequested returns true once per request, then false
     * until the flag is set again.
     */
    private var manualStopRequested = false
    /**
     * Used together with pendingLocationRequestId: a finished stream keeps its bubble loading only
     * when both are set and this key matches that stream's bubble.
     *
     * StreamDone compares this with its own key to decide whether to keep the bubble open while
     * waiting for a location.
     */
    private var pendingLocationAssistantKey: String? = null
    /**
     * Used ahead of the id from AssistantLocationContextStore when building both the update and
     * the resume request.
     */
    private var pendingLocationContextId: String? = null
    /**
     * This and the next three fields are only cleared together, in clearPendingLocationState.
     *
     * Set only by handleAiChatLocationRequired; the auto-flow stops early while the request id or
     * assistant key is null.
     */
    private var pendingLocationRequestId: String? = null
    /**
     * Holds at most one deferred send. Only the waiting job reads and clears it, so later calls
     * cannot overwrite it while it is set.
     */
    private var pendingSendDuringBootstrap: PendingSendRequest? = null
    private var pendingSendJob: Job? = null
    private var streamIdleJob: Job? = null
    private var streamingDeltaAssistantKey: String? = null
    private var streamingDeltaFlushJob: Job? = null
    /**
     * Holds delta text not yet applied to the bubble. It always belongs to
     * streamingDeltaAssistantKey and is emptied on each flush.
     */
    private val streamingDeltaBuffer = StringBuilder()
    private val reloadMutex = Mutex()

    internal fun getChatTypeForApi(): String {
        // The state's effective chat type wins over the route argument. For example, a null
        // effective type with a route value of "  " trims to blank and yields "recording".
        val raw = _uiState.value.effectiveChatType ?: routeChatTypeArg.trim()
        return raw.ifBlank { "recording" }
    }

    internal fun getRecordingServerIdForApi(): Long? =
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
            bizId = getRecordingServerIdForApi(),
            sessionId = state.activeSessionId,
            result = resultCode,
            durationMs = durationMs,
            ext = extras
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
                    effectiveChatType = null,
                    sessionBootstrapLoading = false,
                    streaming = false,
                    sessionItems = if (resourceBound) emptyList() else it.sessionItems,
                    sessionListTotalElements = if (resourceBound) 0 else it.sessionListTotalElements
                )
            }
            try {
                // 加载须在 bootstrapJob 内完成，awaitSessionBootstrap 只 join 本 job
                coroutineScope {
                    // coroutineScope does not return until every child launched inside it
                    // finishes, so the finally block runs only after loading has fully ended.
                    bootstrapSession(sessionIdArg, recordingServerIdArg, gen)
                }
            } finally {
                // Also runs when the job is cancelled. The generation check keeps a superseded job
                // from touching the newer job's loading state.
                if (gen == sessionGeneration && !preferBlankNewSession) {
                    setState { it.copy(sessionBootstrapLoading = false) }
                }
            }
        }
    }

    /**
     * 先用本地数据加载会话列表与消息。
     * openSessionId：已知要进入的会话；为空则从本地列表中选择优先会话。返回最终进入的会话 id。
     */
    internal suspend fun applyLocalFirstFrame(openSessionId: String): String {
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
                        effectiveChatType = cs.chatType.trim().ifBlank { null }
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

    /*
     * Drives an AI chat screen, keeping all screen data in a StateFlow of AiChatUiState that each step
     * updates through setState copies. A send trims the text, syncs the active session, shows the user
     * bubble and an empty streaming assistant bubble, then starts a stream request carrying the
     * session, chat type, recording id and location context. Pending location fields hold one location
     * request's state until they are cleared together. Session choice goes by last-message time, which
     * is parsed from several timestamp formats. Stored messages for a session can also be shown
     * without a network round trip.
     */
    /**
     * Blank input does nothing; on any early exit after sending is set, sending is set back to
     * false so the UI can send again.
     */
    private suspend fun performStreamSend(trimmed: String, branchFromMessageId: Long?) {
        if (trimmed.isEmpty()) return
        activeStreamIsRegenerate = false
        setState { it.copy(streaming = true) }
        // Captured before the sync because the sync may change or clear the active session.
        var sid = _uiState.value.activeSessionId.trim()
        if (!syncSessionBeforeStream(false)) {
            setState { it.copy(streaming = false) }
            return
        }
        val cur = _uiState.value.activeSessionId.trim()
        // Keep the session id from before the sync when a blank new session is preferred
        // and the sync switched sessions, or when the sync left no active session.
        if (sid.isNotEmpty() && preferBlankNewSession && cur != sid) {
            setState { it.copy(activeSessionId = sid) }
        } else if (sid.isNotEmpty() && cur.isEmpty()) {
            setState { it.copy(activeSessionId = sid) }
        } else {
            sid = cur
        }
        // No usable session after the sync: the send is dropped and a toast is shown.
        if (sid.isEmpty()) {
            setState { it.copy(streaming = false) }
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return
        }
        // The u_ and a_ prefixes keep the two bubble keys apart; launchNormalStream receives both
        // keys to find these bubbles again.
        val userKey = "u_${System.nanoTime()}"
        val assistantKey = "a_${System.nanoTime()}"
        // Old assistant suggestions are cleared, and both bubbles are added before the request
        // starts so the placeholder reply shows at once.
        beginAssistantStreamUi(
            assistantKey = assistantKey,
            uiMessages = clearAssistantSuggestions(_uiState.value.uiMessages) + listOf(
                ChatBubbleUi(stableKey = userKey, role = "user", content = trimmed, null),
                ChatBubbleUi(stableKey = assistantKey, role = "assistant", content = "", null, isStreaming = true),
            ),
            clearInput = true,
        )
        trackReplyStart(requestKind = "send")
        val body = StreamChatReq(
            sessionId = sid,
            message = trimmed,
            chatType = getChatTypeForApi(),
            id = getRecordingServerIdForApi(),
            branchFromMessageId = branchFromMessageId,
        )
        // The location context id is read from the store at send time, not when the view model was
        // created.
        launchNormalStream(withLocationDeclaration(body), assistantKey, userKey)
    }

    /**
     * Both overloads set the same two fields, so send and restart requests declare location
     * support the same way.
     */
    private fun withLocationDeclaration(body: StreamChatReq): StreamChatReq {
        return body.copy(
            clientLocationVersion = 1,
            locationContextId = AssistantLocationContextStore.locationContextId(appCtx),
        )
    }

    private fun withLocationDeclaration(body: RestartStreamChatReq): RestartStreamChatReq {
        return body.copy(
            clientLocationVersion = 1,
            locationContextId = AssistantLocationContextStore.locationContextId(appCtx),
        )
    }

    /**
     * The flow continues in viewModelScope, so it is cancelled when the view model is cleared.
     */
    fun onLocationPermissionResult(granted: Boolean) {
        Timber.tag("AiChatLocation").i("location auto-flow permission result granted=$granted")
        viewModelScope.launch {
            continueAiChatAutoLocationFlow(permissionJustResolved = granted)
        }
    }

    private fun clearPendingLocationState() {
        pendingLocationRequestId = null
        pendingLocationContextId = null
        pendingLocationAssistantKey = null
        locationRequiredPromptText = null
    }

    /**
     * A null or blank filter becomes "*" and a null id becomes -1, so (" ", null) gives "*#-1" and
     * ("x", 42) gives "x#42".
     */
    internal fun sessionScopeKey(chatTypeFilter: String?, businessId: Long?): String {
        val ct = chatTypeFilter?.trim()?.ifBlank { "*" } ?: "*"
        val bid = businessId ?: -1L
        return "$ct#$bid"
    }

    private fun pickPreferredSession(items: List<SessionList>): SessionList? {
        if (items.isEmpty()) return null
        // Unparsable times map to Long.MIN_VALUE and lose to any parsed one; maxBy keeps the first
        // item on ties.
        return items.maxBy { sessionLastMessageAtEpochMs(it.lastMessageAt) }
    }

    /**
     * 依次按 ISO Offset / Instant / 本地日期时间解析 [raw]，最后退回数字解析
     * （小于 1e12 视为秒）；均失败时返回 [Long.MIN_VALUE]。
     */
    private fun sessionLastMessageAtEpochMs(raw: String): Long {
        val t = raw.trim()
        if (t.isEmpty()) return Long.MIN_VALUE
        val zone = ZoneId.systemDefault()
        // A return inside an inline runCatching leaves the whole function on success; a parse
        // exception is caught and the next format is tried.
        runCatching {
            return OffsetDateTime.parse(t).toInstant().toEpochMilli()
        }
        runCatching {
            return Instant.parse(t).toEpochMilli()
        }
        runCatching {
            return LocalDateTime.parse(t, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(zone).toInstant().toEpochMilli()
        }
        runCatching {
            // A space-separated date-time gets its first space turned into T, and take(19) cuts to
            // date plus seconds, dropping fractions or a zone suffix.
            val normalized = if (t.contains(' ') && !t.contains('T')) {
                t.replaceFirst(' ', 'T')
            } else {
                t
            }
            val cut = normalized.take(19)
            return LocalDateTime.parse(cut).atZone(zone).toInstant().toEpochMilli()
        }
        // Values below 1e12 are taken as seconds: 1_000_000_000 becomes 1_000_000_000_000 ms.
        t.toLongOrNull()?.let { n ->
            return if (n < 1_000_000_000_000L) n * 1000 else n
        }
        return Long.MIN_VALUE
    }

    internal suspend fun showLocalSessionMessages(sessionId: String) {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return
        val msgs = loadMessagesFromLocal(sid)
        // The chat type comes from the matching session item when it is non-blank; otherwise the
        // current effectiveChatType is kept.
        val aiSessionType = _uiState.value.sessionItems.firstOrNull { it.sessionId == sid }?.chatType
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        setState {
            it.copy(
                activeSessionId = sid,
                effectiveChatType = aiSessionType ?: it.effectiveChatType,
                uiMessages = msgs,
                false,
            )
        }
    }

    /*
     * Keeps the AI chat session list in UI state and mirrors each change into a local session store
     * keyed by chat type and business id. A server list replaces the local one through
     * AiChatSessionMerge, and a newly created session is put at the head as a placeholder row. Each
     * state update is followed by a store write on the IO dispatcher, and a failed write is swallowed,
     * so the UI state stays as set.
     */
    private suspend fun applySessionsListFromApi(
        chatTypeFilter: String?,
        businessId: Long?,
        sessions: List<SessionList>,
        totalElements: Int,
    ) {
        var list = AiChatSessionMerge.replaceSessionsWithRemoteAuthority(sessions)
        if (preferBlankNewSession) {
            // Keep the locally active session when the server list does not contain it yet.
            val active = _uiState.value.activeSessionId.trim()
            if (active.isNotEmpty() && list.none { it.sessionId == active }) {
                val keep =
                    _uiState.value.sessionItems.filter { it.sessionId == active }
                if (keep.isNotEmpty()) {
                    list = AiChatSessionMerge.mergeSessionsPreferOnline(keep, list)
                }
            }
        }
        val authoritative = list
        // The total is never below the list size; a server total of 3 with a merged list of 4
        // shows 4.
        setState {
            it.copy(
                sessionItems = authoritative,
                sessionListTotalElements =
                    maxOf(totalElements, authoritative.size),
            )
        }
        // The store gets the same list the UI now shows, so both agree after each refresh.
        withContext(Dispatchers.IO) {
            runCatching {
                AiChatSessionStore.replace(
                    appCtx,
                    sessionScopeKey(chatTypeFilter, businessId),
                    authoritative,
                )
            }
        }
    }

    private suspend fun upsertSessionRow(
        row: SessionList,
        chatTypeFilter: String?,
        businessId: Long?,
    ) {
        // The new row goes first, and any older row with the same id is dropped, so the list never
        // holds it twice.
        val merged =
            listOf(row) +
                _uiState.value.sessionItems.filter { it.sessionId != row.sessionId }
        // The total grows by one even when the row replaced an existing id, but never drops below
        // the list size.
        setState {
            it.copy(
                sessionItems = merged,
                sessionListTotalElements = maxOf(it.sessionListTotalElements + 1, merged.size),
            )
        }
        withContext(Dispatchers.IO) {
            runCatching {
                AiChatSessionStore.replace(
                    appCtx,
                    sessionScopeKey(chatTypeFilter, businessId),
                    merged,
                )
            }
        }
    }

    private suspend fun createSessionAndUpsert(
        chatType: String,
        businessId: Long?,
    ): String? {
        val res =
            withContext(Dispatchers.IO) {
                runCatching { repository.createSession(chatType, businessId) }.getOrNull()
            }
        // Returns null on an exception, a non-200 code or a missing body.
        if (res?.code != 200 || res.data == null) return null
        val sid = res.data.sessionId.trim()
        if (sid.isEmpty()) return null
        // A blank chat type falls back to "recording".
        val ct = chatType.trim().ifBlank { "recording" }
        // A null or non-positive business id becomes -1, which the placeholder clamps to 0, so
        // null gives 0 and 42 gives 42.
        val resolvedBusinessId = businessId?.takeIf { it > 0 } ?: -1L
        val placeholder =
            SessionList(
                sessionId = sid,
                title = "",
                chatType = ct,
                audioRecordId = maxOf(resolvedBusinessId.toInt(), 0),
                lastMessageAt = "",
            )
        // Only a positive business id scopes the store write, so 7 with "chat" writes under
        // ("chat", 7); otherwise both are null.
        val filterAfter = businessId?.takeIf { it > 0 }?.let { ct }
        val bidAfter = businessId?.takeIf { it > 0 }
        upsertSessionRow(placeholder, filterAfter, bidAfter)
        // The session is made active only after its row is already in the list.
        setState {
            it.copy(
                activeSessionId = sid,
                effectiveChatType = ct,
            )
        }
        return sid
    }

    /*
     * Holds the AI chat screen state in a MutableStateFlow and ties together the remote session list,
     * a local message cache and saved preferences. After a remote refresh, the reconcile step decides
     * which session stays active, and persistLastOpenedSession records that choice together with a
     * recording id. Messages are read and written through AiChatMessageStore on the IO dispatcher, and
     * failures there are swallowed. API reloads are refused while a stream is running and are
     * serialized by a mutex.
     */
    /**
     * Picks the session that should stay active once the remote session list has been
     * (or failed to be) refreshed, creating a new one when nothing usable is left.
     */
    internal suspend fun reconcileActiveSessionAfterRemote(
        remoteSucceeded: Boolean,
        chatType: String,
        businessId: Long?,
    ): String {
        // The id is trimmed, so a whitespace-only id counts as having no active session.
        val current = _uiState.value.activeSessionId.trim()
        val sessionItems: List<SessionList> = _uiState.value.sessionItems

        // A voice route keeps its current session regardless of the remote result.
        val keepVoiceRoute = current.isNotEmpty() && routeChatTypeArg.equals("voice", ignoreCase = true)
        if (keepVoiceRoute) {
            // A blank chatType argument is stored as "voice" for this route.
            setState {
                it.copy(
                    activeSessionId = current,
                    effectiveChatType = chatType.trim().ifBlank { "voice" },
                )
            }
            return current
        }

        // An empty return here means no active session, and nothing is created in its place.
        if (preferBlankNewSession) {
            if (current.isNotEmpty()) {
                val match = sessionItems.firstOrNull { it.sessionId == current }
                if (match != null) {
                    // A blank chatType from the list is stored as null rather than an empty
                    // string.
                    setState { it.copy(effectiveChatType = match.chatType.trim().ifBlank { null }) }
                }
                return current
            }
            return ""
        }

        // On failure a session is never created, and only the existing list is used for picking.
        if (!remoteSucceeded) {
            if (current.isNotEmpty()) {
                return current
            }
            val preferred = pickPreferredSession(sessionItems)
            if (preferred != null) {
                setState {
                    it.copy(
                        activeSessionId = preferred.sessionId,
                        effectiveChatType = preferred.chatType.trim().ifBlank { null },
                    )
                }
                return preferred.sessionId
            }
            return ""
        }

        // The current id survives only if the refreshed list still contains it. For example, with
        // current "a" and list ["b","c"], control falls through to pickPreferredSession.
        if (current.isNotEmpty() && sessionItems.any { it.sessionId == current }) {
            val match = sessionItems.firstOrNull { it.sessionId == current }
            if (match != null) {
                setState { it.copy(effectiveChatType = match.chatType.trim().ifBlank { null }) }
            }
            return current
        }

        val preferred = pickPreferredSession(sessionItems)
        if (preferred != null) {
            setState {
                it.copy(
                    activeSessionId = preferred.sessionId,
                    effectiveChatType = preferred.chatType.trim().ifBlank { null },
                )
            }
            return preferred.sessionId
        }

        // If creation yields null, the caller gets an empty string.
        return createSessionAndUpsert(chatType, businessId) ?: ""
    }

    internal suspend fun persistLastOpenedSession() {
        val sid = _uiState.value.activeSessionId.trim()
        // With no active session there is nothing to save.
        if (sid.isEmpty()) return
        val session = _uiState.value.sessionItems.firstOrNull { it.sessionId == sid }
        // The route's recording id wins; otherwise fall back to the session's own recording.
        var recordingId = routeRecordingServerIdArg
        // For example, a route id of -1 with a matching session whose audioRecordId is 42 saves
        // 42. With no matching session, -1 is saved.
        if (recordingId <= 0L) {
            recordingId = session?.audioRecordId?.toLong() ?: -1L
        }
        AiChatPrefs.saveLastOpenedSession(appCtx, sid, getChatTypeForApi(), recordingId)
    }

    internal suspend fun loadMessagesFromLocal(sessionId: String): List<ChatBubbleUi> =
        withContext(Dispatchers.IO) {
            // Any exception produces an empty list, so an unreadable cache looks the same as a
            // session with no messages.
            runCatching { AiChatMessageStore.load(appCtx, sessionId) }.getOrDefault(emptyList())
        }

    internal suspend fun persistMessagesToLocal(sessionId: String, messages: List<ChatBubbleUi>) {
        val sid = sessionId.trim()
        if (sid.isEmpty()) return
        withContext(Dispatchers.IO) {
            // Save failures are discarded, and the caller is never told.
            runCatching { AiChatMessageStore.save(appCtx, sid, messages) }
        }
    }

    suspend fun reloadMessagesFromApi(): Boolean {
        // This check returns false before taking the lock if either the UI state or the controller
        // reports streaming.
        if (_uiState.value.streaming || streamCtrl.isStreaming) {
            return false
        }
        // Concurrent callers wait their turn, so only one locked reload runs at a time.
        return reloadMutex.withLock { reloadMessagesFromApiLocked() }
    }

    /*
     * Keeps an AI chat screen's message list in step with the server. The reload method fetches the
     * active session's full message list on the IO dispatcher and turns it into bubbles. It then
     * carries suggestions over from the current bubbles and from the last stream, records message ids,
     * and writes the result to UI state and local storage. A generation counter, the session id and
     * the streaming flags are checked again after the fetch, so stale results are dropped. A failed
     * fetch on an empty screen falls back to locally stored messages.
     */
    /**
     * Suspend：是否已经拿到了有效数据。
     *
     * 行为：
     * - 始终先信任 API，把它当作最新的全量据源。
     * - 必须在调用前抓好 sessionId + sessionGeneration 双 guard，避免 session 切换后写错位置。
     * - 未拿到有效数据且界面没有消息时，回落到本地缓存。
     *
     * 返回值：true 表示拿到了“服务器确认”的数据，否则为 false。
     */
    private suspend fun reloadMessagesFromApiLocked(): Boolean {
        // While a stream is running in either the UI state or the controller, nothing is fetched
        // and false is returned.
        if (_uiState.value.streaming || streamCtrl.isStreaming) return false
        val generation = sessionGeneration
        val sid = _uiState.value.activeSessionId.trim()
        // A blank or whitespace-only id clears the list and reports that no server data was
        // obtained.
        if (sid.isEmpty()) {
            setState { it.copy(uiMessages = emptyList()) }
            return false
        }
        // runCatching turns a thrown exception into a failed result, so errors take the
        // local-cache path below instead of propagating.
        val result = withContext(Dispatchers.IO) { runCatching { repository.getAllMessageList(sid) } }
        // Returning here also skips the local fallback, because it would otherwise write into a
        // different session.
        if (generation != sessionGeneration) return false
        result.onSuccess { resp ->
            if (resp.code == 200 && resp.data != null) {
                if (generation == sessionGeneration && _uiState.value.activeSessionId.trim() == sid) {
                    val before = _uiState.value.uiMessages
                    // Only assistant bubbles that have both a messageId and non-empty suggestions
                    // contribute; for example, a bubble with id m1 and two suggestions yields m1
                    // mapped to those two.
                    val prevSuggestions = before
                        .asSequence()
                        .filter { it.role.equals("assistant", ignoreCase = true) }
                        .mapNotNull { b -> b.messageId?.let { mid -> if (b.suggestions.isEmpty()) null else mid to b.suggestions } }
                        .toMap()
                    val saved = lastStreamSuggestions
                    val apiMapped = mapApiMessagesToUi(
                        normalizeApiMessagesForDisplay(resp.data!!.content),
                        sid,
                        appCtx
                    ).map { m ->
                        if (!m.role.equals("assistant", ignoreCase = true)) return@map m
                        val mid = m.messageId
                        val carry = if (mid != null) prevSuggestions[mid] else null
                        if (carry != null) m.copy(suggestions = carry) else m
                    }
                    val merged = mergeApiWithPrevMessageIds(before, apiMapped)
                    // If merged has five bubbles and the last assistant is at index 3, only index
                    // 3 receives the saved stream suggestions, replacing any carried-over ones.
                    val lastAssistantIndex = merged.indexOfLast { it.role.equals("assistant", ignoreCase = true) }
                    val mergedWithSavedSuggestions = if (lastAssistantIndex >= 0 && saved != null) {
                        merged.mapIndexed { i, m -> if (i == lastAssistantIndex) m.copy(suggestions = saved) else m }
                    } else {
                        merged
                    }
                    // 写入消息ID缓存
                    for (m in mergedWithSavedSuggestions) {
                        val mid = m.messageId ?: continue
                        AiChatMessageIdCache.remember(appCtx, sid, m.role, m.content, mid)
                    }
                    // The count is used only for the warning log; bubbles without an id are still
                    // written to state.
                    val missingIds = mergedWithSavedSuggestions.count { m ->
                        m.role.equals("assistant", ignoreCase = true) && m.content.isNotBlank() && m.messageId == null
                    }
                    if (missingIds > 0) {
                        Timber.tag("AiChatViewModel").w(
                            "%s",
                            "reloadMessagesFromApi: $missingIds assistant bubbles missing messageId session=$sid"
                        )
                    }
                    val withPreservedTail = preserveLocalTrailingAssistantAnswerIfMissingFromApi(before, mergedWithSavedSuggestions)
                    val withStableKeys = mergeReloadPreservingStableKeys(before, withPreservedTail)
                    // The index is recomputed because the two merges above may have changed the
                    // list. Saved suggestions are reapplied only when they were also applied
                    // before those merges.
                    val newLastAssistantIndex = withStableKeys.indexOfLast { it.role.equals("assistant", ignoreCase = true) }
                    val next = if (lastAssistantIndex >= 0 && saved != null && newLastAssistantIndex >= 0) {
                        withStableKeys.mapIndexed { i, m -> if (i == newLastAssistantIndex) m.copy(suggestions = saved) else m }
                    } else {
                        withStableKeys
                    }
                    // All guards are checked once more, so state and local storage are written
                    // only for the same session with no stream in progress.
                    if (!_uiState.value.streaming && !streamCtrl.isStreaming && generation == sessionGeneration && _uiState.value.activeSessionId.trim() == sid) {
                        setState { it.copy(uiMessages = next) }
                        persistMessagesToLocal(sid, next)
                    }
                }
            }
        }
        // Any 200 response returns true, even when data was null or the state write was skipped.
        if (result.getOrNull()?.code == 200) return true

        // The fallback runs only when nothing is on screen, so cached messages never replace
        // visible ones.
        if (_uiState.value.uiMessages.isEmpty() && generation == sessionGeneration && _uiState.value.activeSessionId.trim() == sid) {
            val local = loadMessagesFromLocal(sid)
            if (local.isNotEmpty()) setState { it.copy(uiMessages = local) }
        }
        return false
    }

    /*
     * Loads the AI chat session list into view state, either from the server through AiChatRepository
     * or from the local AiChatSessionStore. Both the network and the disk reads run on the IO
     * dispatcher, and any failure becomes a false return. The remote path can show and hide a
     * side-sheet spinner around the request, and passes a successful page to applySessionsListFromApi.
     * The local path reads up to 50 cached sessions under a key built from the chat type and the
     * business id.
     */
    suspend fun loadSessionListOnly(
        chatTypeFilter: String?,
        showSideSheetSpinner: Boolean,
    ): Boolean {
        // When resourceBound is set but no recording server id is available, the list is cleared
        // and no request is made.
        if (resourceBound && getRecordingServerIdForApi() == null) {
            setState {
                it.copy(
                    sessionListLoading = false,
                    sessionItems = emptyList(),
                    sessionListTotalElements = 0,
                )
            }
            return false
        }
        if (showSideSheetSpinner) {
            setState { it.copy(sessionListLoading = true) }
        }
        val response = withContext(Dispatchers.IO) {
            // Any thrown exception becomes a null response, so it takes the same false path as a
            // non-200 reply.
            runCatching {
                repository.getSessionsList(chatTypeFilter, getRecordingServerIdForApi())
            }.getOrNull()
        }
        // The spinner is cleared before the response is checked, so it stops on success and on
        // failure alike.
        if (showSideSheetSpinner) {
            setState { it.copy(sessionListLoading = false) }
        }
        // Only code 200 with non-null data counts as success; otherwise the current list is left
        // unchanged.
        if (response?.code == 200 && response.data != null) {
            val back = response.data!!
            applySessionsListFromApi(
                chatTypeFilter = chatTypeFilter,
                businessId = getRecordingServerIdForApi(),
                sessions = back.content,
                totalElements = back.totalElements,
            )
            return true
        }
        return false
    }

    /**
     * 从本地缓存读取会话列表（最多 50 条）。
     * [chatTypeFilter] 默认 = [getChatTypeForApi]；为 null 或空白时不按 chatType 过滤（键中记为 `*`）。
     * 返回本地是否有数据；为空时仅在 [replaceWhenEmpty] 为 true 时清空列表。
     */
    suspend fun loadSessionListFromLocal(
        chatTypeFilter: String? = getChatTypeForApi(),
        replaceWhenEmpty: Boolean = false,
    ): Boolean {
        // 本地缓存键：chatType（空白为 *）#businessId（无则 -1）
        val localCacheKey = run {
            // For example, the filter " chat " with no server id gives the key "chat#-1", and a
            // null or blank filter gives "*#-1".
            val ct = chatTypeFilter?.trim()?.takeIf { it.isNotBlank() } ?: "*"
            val bid = getRecordingServerIdForApi() ?: -1L
            "$ct#$bid"
        }
        val synced = withContext(Dispatchers.IO) {
            runCatching {
                AiChatSessionStore.list(
                    appCtx,
                    localCacheKey,
                    50,
                )
            }.getOrDefault(emptyList())
        }
        // A failed read yields an empty list, so by default it leaves the displayed sessions in
        // place.
        if (synced.isNotEmpty() || replaceWhenEmpty) {
            setState { it.copy(sessionItems = synced, sessionListTotalElements = synced.size) }
        }
        return synced.isNotEmpty()
    }

    /*
     * Backs an AI chat screen by keeping one AiChatUiState in a MutableStateFlow, which every action
     * updates through setState, and by driving streamed assistant replies through
     * AiChatStreamController. Before a stream starts, syncSessionBeforeStream makes sure an active
     * session id exists: it keeps the current one, adopts one from the session list, or creates one.
     * startNewChatSession bumps sessionGeneration, cancels the bootstrap job and any live stream, and
     * blanks the UI. It then hands the earlier values to startNewChatSessionJob inside newSessionJob.
     * beginAssistantStreamUi and rollbackAssistantStreamUi set and clear the per-stream fields
     * together with the streaming flag.
     */
    /**
     * 流式请求前确保会话就绪。
     * @return false 时已 showToast
     */
    private suspend fun syncSessionBeforeStream(forRegenerate: Boolean): Boolean {
        // Captured before the list loads below, because loading may change activeSessionId.
        var s = _uiState.value.activeSessionId.trim()
        // 会话列表为空时先用本地会话缓存预填
        if (_uiState.value.sessionItems.isEmpty()) {
            loadSessionListFromLocal(null)
        }
        // 预拉列表；preferBlankNewSession 时不让列表加载抢占当前会话
        loadSessionListOnly(chatTypeFilter = null, showSideSheetSpinner = false)
        // Restores the captured id only if it was non-blank and the list load replaced it; for
        // example, s = "a" and a loaded id of "b" sets the id back to "a".
        if (preferBlankNewSession && s.isNotEmpty() && _uiState.value.activeSessionId.trim() != s) {
            setState { it.copy(activeSessionId = s) }
        }

        val value = _uiState.value
        // The regenerate path never creates a session; it only resolves an existing one.
        if (forRegenerate) {
            s = value.activeSessionId.trim()
            if (s.isEmpty()) {
                // A new chat with no id yet has nothing to regenerate.
                if (preferBlankNewSession) {
                    showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
                    return false
                }
                if (value.sessionItems.isEmpty()) {
                    showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
                    return false
                }
                // The list is known to be non-empty here, so first() is a valid fallback when
                // pickPreferredSession returns null.
                val pick = pickPreferredSession(value.sessionItems)
                    ?: value.sessionItems.first()
                setState {
                    it.copy(
                        activeSessionId = pick.sessionId,
                        effectiveChatType = pick.chatType.trim().ifBlank { null },
                    )
                }
            } else {
                // Copies chatType from the matching list entry, turning blank into null; with no
                // match, the state is left as is and the call still succeeds.
                val match = value.sessionItems.find { it.sessionId == s }
                if (match != null) {
                    setState { it.copy(effectiveChatType = match.chatType.trim().ifBlank { null }) }
                }
            }
            return true
        }

        // newlyCreated is only ever the result of createSessionAndUpsert; every other branch
        // returns before it is checked.
        val newlyCreated: String? = if (value.sessionItems.isEmpty()) {
            // 会话列表当前仍为空：优先复用已有 activeSessionId。
            s = value.activeSessionId.trim()
            if (s.isNotEmpty() && routeChatTypeArg.equals("voice", ignoreCase = true)) {
                return true
            }
            // With an empty list, any non-blank active id is kept; only a blank id leads to
            // creating a session.
            if (s.isNotEmpty()) return true
            createSessionAndUpsert(
                chatType = getChatTypeForApi(),
                businessId = getRecordingServerIdForApi(),
            )
        } else {
            s = value.activeSessionId.trim()
            if (s.isNotEmpty()) {
                val match = value.sessionItems.find { it.sessionId == s }
                if (match != null) {
                    setState { it.copy(effectiveChatType = match.chatType.trim().ifBlank { null }) }
                }
                return true
            }
            // The active id is blank but the list is populated, so new-chat mode creates a
            // session. Otherwise the preferred item is adopted, and unlike the regenerate path
            // there is no first() fallback.
            if (preferBlankNewSession) {
                createSessionAndUpsert(
                    chatType = getChatTypeForApi(),
                    businessId = getRecordingServerIdForApi(),
                )
            } else {
                val pick = pickPreferredSession(value.sessionItems)
                if (pick == null) {
                    showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
                    return false
                }
                setState {
                    it.copy(
                        activeSessionId = pick.sessionId,
                        effectiveChatType = pick.chatType.trim().ifBlank { null },
                    )
                }
                return true
            }
        }
        // A null or blank id from creation counts as failure and shows the toast.
        if (newlyCreated == null || newlyCreated.isBlank()) {
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return false
        }
        return true
    }

    fun onInputTextChange(text: String) {
        setState { it.copy(inputText = text) }
    }

    /** 切换文本/语音输入形态 */
    fun onVoiceInputModeChange(enabled: Boolean) {
        setState { it.copy(voiceInputMode = enabled) }
        logAiChatEvent(
            action = "toggle_input_mode",
            extras = mapOf("input_mode" to if (enabled) "voice" else "text"),
        )
    }

    /** 会话列表抽屉展开时拉取会话列表 */
    fun onSideSheetExpanded(expanded: Boolean) {
        // The state and the log are updated on both expand and collapse; loading happens only on
        // expand.
        setState { it.copy(sideSheetExpanded = expanded) }
        if (expanded) {
            logAiChatEvent("open_history")
        }
        if (!expanded) return
        viewModelScope.launch {
            // 等待会话初始化完成
            awaitSessionBootstrap()
            val chatType = getChatTypeForApi()
            // 先用本地缓存预填列表
            loadSessionListFromLocal(chatTypeFilter = chatType)
            // 本地已有则静默拉取对齐；无缓存则显示加载转圈
            val noLocal = _uiState.value.sessionItems.isEmpty()
            // The spinner appears only when the local cache left the list empty; otherwise the
            // refresh runs silently.
            loadSessionListOnly(chatTypeFilter = chatType, showSideSheetSpinner = noLocal)
        }
    }

    /** 新建会话 */
    fun startNewChatSession(blockIfAlreadyNew: Boolean = true) {
        val currentRecordingId = getRecordingServerIdForApi()
        // Without a recording server id, nothing is cancelled or reset.
        if (currentRecordingId == null) {
            showToast(appCtx.getString(R.string.ai_chat_new_session_need_recording))
            return
        }
        // 尚无任何气泡时提示已在新对话中并中断
        if (blockIfAlreadyNew && _uiState.value.uiMessages.isEmpty()) {
            ToastUtils.showShort(appCtx, R.string.ai_chat_already_in_new_chat)
            return
        }
        logAiChatEvent("new_chat")
        // These values are snapshotted before the setState below clears them, then passed to the
        // new-chat job.
        val oldActiveSessionId = _uiState.value.activeSessionId
        val oldUiMessages = _uiState.value.uiMessages
        val oldSessionItems = _uiState.value.sessionItems
        val oldSessionListTotalElements = _uiState.value.sessionListTotalElements
        val oldEffectiveChatType = _uiState.value.effectiveChatType

        // 取消进行中的会话初始化
        bootstrapJob?.cancel()
        bootstrapJob = null
        // This is a prefix increment, so capturedGen is the new value; for example, 3 becomes 4
        // and 4 is captured.
        val capturedGen = ++sessionGeneration
        preferBlankNewSession = true

        // 正在流式输出时先停止当前流，再把 UI 切到空会话
        val shouldCancelStream =
            _uiState.value.streaming || streamCtrl.isStreaming
        if (shouldCancelStream) {
            // The steps run in order: mark the stop as manual, stop the idle timer, flush buffered
            // text, then cancel the controller.
            manualStopRequested = true
            cancelStreamIdleTimeout()
            flushStreamingTextDeltaImmediate()
            streamCtrl.cancel()
        }

        // Shows an empty pending session right away; streaming is forced to false even if no
        // stream was cancelled.
        setState {
            it.copy(
                activeSessionId = "",
                uiMessages = emptyList(),
                sessionListLoading = false,
                creatingSession = true,
                streaming = false,
                inputText = "",
            )
        }

        // Cancels any earlier new-chat job so that only the latest request keeps running.
        newSessionJob?.cancel()
        newSessionJob = viewModelScope.launch {
            startNewChatSessionBody(
                gen = capturedGen,
                rid = currentRecordingId,
                savedSessionId = oldActiveSessionId,
                savedChatType = oldEffectiveChatType,
                savedMessages = oldUiMessages,
                savedSessionItems = oldSessionItems,
                savedSessionListTotal = oldSessionListTotalElements,
            )
        }
    }

    // ========== Stream 取消 + 统一 UI ==========

    private fun cancelStreamIdleTimeout() {
        // Nulling the job after cancelling makes repeated calls harmless.
        streamIdleJob?.cancel()
        streamIdleJob = null
    }

    /**
     * Resets the delta flag and suggestions for the new stream; the caller supplies the full
     * message list to show, and clearInput empties the input.
     */
    private fun beginAssistantStreamUi(
        assistantKey: String,
        uiMessages: List<ChatBubbleUi>,
        isRegenerate: Boolean = false,
        clearInput: Boolean = false,
    ) {
        activeStreamIsRegenerate = isRegenerate
        activeStreamReceivedDelta = false
        lastStreamSuggestions = null
        activeStreamAssistantKey = assistantKey
        setState {
            it.copy(
                uiMessages = uiMessages,
                streaming = true,
                inputText = if (clearInput) "" else it.inputText,
            )
        }
    }

    /**
     * Shows the caller's messages and ends streaming; lastStreamSuggestions and
     * manualStopRequested are left unchanged.
     */
    private fun rollbackAssistantStreamUi(rollbackMessages: List<ChatBubbleUi>) {
        cancelStreamIdleTimeout()
        activeStreamAssistantKey = null
        activeStreamIsRegenerate = false
        activeStreamReceivedDelta = false
        setState { it.copy(uiMessages = rollbackMessages, streaming = false) }
    }

    /*
     * Runs the AI chat streams and the regenerate flow. It starts normal and regenerate streams
     * through streamCtrl and gives each one callbacks bound to the key of its assistant bubble. The
     * completion callbacks first apply any buffered text deltas. They then read and reset the
     * per-stream flags, finalize the bubble and record the reply outcome. After that they either
     * persist the messages or launch follow-up work. Before a regenerate, the session is synced and
     * the assistant message id is resolved from a hint, the local id cache or a full message reload.
     */
    /**
     * Reads the session id and messages when the coroutine runs, not when it is scheduled. A blank
     * session id skips persisting.
     */
    private fun persistCurrentMessagesAsync() {
        viewModelScope.launch {
            val sid = _uiState.value.activeSessionId.trim()
            if (sid.isNotEmpty()) persistMessagesToLocal(sid, _uiState.value.uiMessages)
        }
    }

    /**
     * Buffered deltas are flushed before finalizing so text already received reaches the bubble. A
     * null exception message falls back to "request_failed" for tracking and to a string resource
     * for the toast.
     */
    private fun buildStreamOnError(assistantKey: String): (Throwable) -> Unit {
        return { e ->
            flushStreamingTextDeltaImmediate()
            finalizeStreamingUi(assistantKey)
            trackReplyResult(false, e.message ?: "request_failed")
            showToast(e.message ?: appCtx.getString(R.string.common_request_failed))
        }
    }

    private fun buildStreamOnFinally(assistantKey: String): () -> Unit {
        return {
            flushStreamingTextDeltaImmediate()
            val manualStopped = consumeManualStopRequested()
            // Captured before the reset two lines down, because every later branch depends on it.
            val hadDelta = activeStreamReceivedDelta
            activeStreamIsRegenerate = false
            activeStreamReceivedDelta = false
            val pendingLocationAssistantKeySnapshot = pendingLocationAssistantKey
            val pendingLocationRequestIdSnapshot = pendingLocationRequestId
            // All three must hold. If awaitingLocation is true but the pending prompt belongs to
            // another bubble key, the normal finalize path runs instead.
            if (
                _uiState.value.awaitingLocation &&
                pendingLocationRequestIdSnapshot != null &&
                pendingLocationAssistantKeySnapshot == assistantKey
            ) {
                // The stream ended while a location request is pending: keep the prompt bubble.
                Timber.tag("AiChatLocation")
                    .i("stream_end awaiting location keep prompt key=$assistantKey")
                // Leaves the prompt bubble marked streaming while streaming is turned off, so the
                // bubble still shows as waiting for the location answer. The reply is counted as a
                // success.
                setState { st ->
                    st.copy(
                        uiMessages = st.uiMessages.map {
                            if (it.stableKey == assistantKey) it.copy(isStreaming = true) else it
                        },
                        streaming = false,
                        awaitingLocation = true,
                    )
                }
                trackReplyResult(true)
            } else {
                finalizeStreamingUi(assistantKey)
                if (manualStopped) {
                    // A stop before the first delta records failure with "cancelled". A stop after
                    // text arrived records success with no reason.
                    trackReplyResult(hadDelta, if (hadDelta) null else "cancelled")
                    persistCurrentMessagesAsync()
                } else {
                    trackReplyResult(true)
                    // Work after a normal completion runs in a new coroutine, since this callback
                    // is not suspending.
                    viewModelScope.launch {
                        finishStreamWithDelta()
                    }
                }
            }
        }
    }

    /**
     * Unlike the normal stream, this has no location branch. A regenerate that ends without any
     * delta and without a manual stop is tracked as "empty_summary" and handed to
     * retryEmptyRegenerate with the attempted message id.
     */
    private fun buildRegenerateOnFinally(
        assistantKey: String,
        attemptedAssistantMessageId: Long,
        allowEmptyStreamRetry: Boolean,
    ): () -> Unit {
        return {
            flushStreamingTextDeltaImmediate()
            val manualStopped = consumeManualStopRequested()
            val hadDelta = activeStreamReceivedDelta
            activeStreamIsRegenerate = false
            activeStreamReceivedDelta = false
            finalizeStreamingUi(assistantKey)
            if (manualStopped) {
                trackReplyResult(hadDelta, if (hadDelta) null else "cancelled")
                persistCurrentMessagesAsync()
            } else {
                if (!hadDelta) {
                    trackReplyResult(false, "empty_summary")
                    viewModelScope.launch { retryEmptyRegenerate(allowEmptyStreamRetry, attemptedAssistantMessageId) }
                } else {
                    trackReplyResult(true)
                    viewModelScope.launch { finishRegenerateWithDelta() }
                }
            }
        }
    }

    /**
     * Runs after a normal reply completed with text: the reload brings the server ids and the final
     * text (lastStreamSuggestions are put back on the last assistant bubble); if it fails, the
     * streamed bubbles are saved as they are.
     */
    private suspend fun finishStreamWithDelta() {
        if (!reloadMessagesFromApi()) persistCurrentMessagesAsync()
    }

    /** A completed regenerate is settled the same way as a normal reply. */
    private suspend fun finishRegenerateWithDelta() {
        finishStreamWithDelta()
    }

    /**
     * A regenerate that produced no text is tried once more for the same message when
     * [allowEmptyStreamRetry] is set; otherwise the server's copy of the conversation is shown
     * again with a failure toast.
     */
    private suspend fun retryEmptyRegenerate(allowEmptyStreamRetry: Boolean, attemptedAssistantMessageId: Long) {
        if (allowEmptyStreamRetry) {
            val bubble = _uiState.value.uiMessages.lastOrNull { it.role.equals("assistant", ignoreCase = true) }
            regenerateAssistant(
                assistantMessageId = attemptedAssistantMessageId,
                targetAssistantStableKey = bubble?.stableKey,
                allowEmptyStreamRetry = false,
            )
            return
        }
        reloadMessagesFromApi()
        showToast(appCtx.getString(R.string.common_request_failed))
    }

    private fun launchNormalStream(body: StreamChatReq, assistantKey: String, userStableKey: String) {
        streamCtrl.start(
            scope = viewModelScope,
            service = ApiProvider.service,
            body = body,
            onEvent = attachSseToAssistantKey(assistantKey, userStableKey),
            onError = buildStreamOnError(assistantKey),
            onFinally = buildStreamOnFinally(assistantKey),
        )
    }

    /**
     * Returns false if session sync fails or no session id can be found, and true once the
     * regenerate stream has been started.
     */
    internal suspend fun launchRegenerateStream(target: RegenerateTarget, assistantKey: String, allowEmptyStreamRetry: Boolean): Boolean {
        val sessionIdBeforeSync = _uiState.value.activeSessionId.trim()
        if (!syncSessionBeforeStream(forRegenerate = true)) return false
        // If the sync replaced a non-blank session id, the earlier one is written back so the
        // regenerate targets the conversation the user saw.
        if (sessionIdBeforeSync.isNotEmpty() && _uiState.value.activeSessionId.trim() != sessionIdBeforeSync) {
            setState { it.copy(activeSessionId = sessionIdBeforeSync) }
        }
        // Example: an id of "" before sync and "s1" after gives "s1". An id of "s0" before always
        // wins.
        val sid = sessionIdBeforeSync.ifEmpty { _uiState.value.activeSessionId.trim() }
        if (sid.isEmpty()) {
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return false
        }
        trackReplyStart(requestKind = "regenerate")
        streamCtrl.startRegenerate(
            scope = viewModelScope,
            service = ApiProvider.service,
            body = withLocationDeclaration(
                RestartStreamChatReq(
                    sessionId = sid,
                    chatType = getChatTypeForApi(),
                    assistantMessageId = target.assistantMessageId,
                    currentUserMessageId = target.currentUserMessageId,
                    id = getRecordingServerIdForApi(),
                ),
            ),
            onEvent = attachSseToAssistantKey(assistantKey, null),
            onError = buildStreamOnError(assistantKey),
            onFinally = buildRegenerateOnFinally(assistantKey, target.assistantMessageId, allowEmptyStreamRetry),
        )
        return true
    }

    /**
     * Resolves the assistant id in order: a positive hint id, then a cache lookup by session, role
     * and content, then a server reload of all messages. It returns null if there is no session or
     * the reload fails.
     */
    private suspend fun resolveAssistantMessageIdForRegenerate(hints: RegenerateRequestHints): Long? {
        // A hint id of 0 or below is treated as absent and falls through to the cache.
        hints.hintMessageId?.takeIf { it > 0L }?.let { return it }

        val sid = _uiState.value.activeSessionId.trim()
        if (sid.isEmpty()) return null

        val hintedId = AiChatMessageIdCache.lookup(
            ctx = appCtx,
            sessionId = sid,
            role = "assistant",
            content = hints.hintContent,
        )
        if (hintedId != null) return hintedId

        // Network or parsing exceptions become null here, so a failed reload returns null instead
        // of throwing.
        val apiList = withContext(Dispatchers.IO) {
            runCatching { repository.getAllMessageList(sid) }.getOrNull()
        } ?: return null
        if (apiList.code != 200 || apiList.data == null) return null

        val normalized = normalizeApiMessagesForDisplay(apiList.data!!.content)
        val bubbles = mapApiMessagesToUi(normalized, sid, appCtx)
        // Matches the reloaded bubbles against the hints, using a bubble built from the hinted
        // key, content and id as a fingerprint. If the match has no messageId, the preceding user
        // message id is returned instead.
        return findAssistantBubbleAfterReload(
            bubbles,
            hintStableKey = hints.hintStableKey,
            hintMessageId = hints.hintMessageId,
            hintContent = hints.hintContent,
            assistantOrdinal = hints.assistantOrdinal,
            precedingUserMessageId = hints.precedingUserMessageId,
            fallback = ChatBubbleUi(
                stableKey = hints.hintStableKey,
                role = "assistant",
                content = hints.hintContent,
                messageId = hints.hintMessageId,
            ),
        ).messageId ?: hints.precedingUserMessageId
    }

    /*
     * Holds the state of an AI chat screen while one assistant reply streams in as events, and updates
     * the matching message bubbles by their stable keys. The handler from attachSseToAssistantKey
     * routes each event: text deltas collect in a buffer that is flushed at most every 50 ms, metadata
     * sets ids and language codes, and StreamDone flushes the buffer and ends the bubble's streaming
     * state. Every event restarts an idle timer. All UI changes go through setState on _uiState, and
     * message ids are also written to AiChatMessageIdCache together with the content the bubble has at
     * that moment.
     */
    
    /**
     * The old timer is always cancelled first. A new one starts only when the bubble already shows
     * non-blank text, so a reply with no visible text yet gets no idle timer.
     */
    private fun resetStreamIdleTimeout(assistantKey: String) {
        cancelStreamIdleTimeout()
        val key = assistantKey
        val bubble = _uiState.value.uiMessages.find { it.stableKey == key }
        if (bubble?.content.isNullOrBlank()) return
        streamIdleJob = viewModelScope.launch {
            awaitStreamIdle(key)
        }
    }

    private fun onSseChunkReceived(assistantKey: String) {
        resetStreamIdleTimeout(assistantKey)
    }

    /**
     * With a null key, every assistant bubble still marked as streaming is ended. With a key, only
     * that bubble is ended. User messages are never touched, and the role match ignores case.
     */
    fun finalizeStreamingUi(affectedAssistantKey: String? = null) {
        cancelStreamIdleTimeout()
        activeStreamAssistantKey = null
        setState { state ->
            state.copy(
                streaming = false,
                uiMessages = state.uiMessages.map { m ->
                    if (!m.role.equals("assistant", ignoreCase = true)) m
                    else {
                        if (affectedAssistantKey == null) {
                            if (m.isStreaming) m.copy(isStreaming = false) else m
                        } else {
                            if (m.stableKey == affectedAssistantKey && m.isStreaming) m.copy(isStreaming = false) else m
                        }
                    }
                }
            )
        }
    }

    /**
     * Bumping locationFlowGeneration gives the current location flow a new generation number. The
     * stop flag is raised only if something was still active: streaming, waiting for a location,
     * or the controller still streaming.
     */
    private fun abandonActiveStreamWithoutReload() {
        if (_uiState.value.streaming || _uiState.value.awaitingLocation || streamCtrl.isStreaming) {
            manualStopRequested = true
        }
        locationFlowGeneration++
        clearPendingLocationState()
        // 先落盘缓冲，再 cancel。
        flushStreamingTextDeltaImmediate()
        streamCtrl.cancel()
        setState { it.copy(awaitingLocation = false) }
    }

    private fun consumeManualStopRequested(): Boolean {
        if (!manualStopRequested) return false
        manualStopRequested = false
        return true
    }

    fun appendStreamingTextDelta(assistantKey: String, text: String) {
        if (text.isEmpty()) return
        activeStreamReceivedDelta = true
        Timber.tag("AiChatStream").d("%s", "append delta len=${text.length} text=${formatAiChatStreamTextForLog(text)}")
        // A delta for a different bubble first flushes the old buffer into the old bubble, so text
        // never goes to the wrong message.
        if (streamingDeltaAssistantKey != assistantKey) {
            flushStreamingTextDeltaImmediate()
            streamingDeltaAssistantKey = assistantKey
        }
        streamingDeltaBuffer.append(text)
        // At most one delayed flush is pending. For example, "He" and then "llo" arriving within
        // 50 ms give one state update that adds "Hello".
        if (streamingDeltaFlushJob?.isActive == true) return
        streamingDeltaFlushJob = viewModelScope.launch {
            delay(STREAMING_DELTA_BATCH_MS)
            flushStreamingTextDelta()
        }
    }

    private fun flushStreamingTextDelta() {
        // With no owner key, nothing is flushed and the buffer is left unchanged.
        val key = streamingDeltaAssistantKey ?: return
        if (streamingDeltaBuffer.isEmpty()) {
            streamingDeltaFlushJob = null
            return
        }
        // The buffer is copied and cleared before setState, so deltas that arrive later start a
        // new batch.
        val flushed = streamingDeltaBuffer.toString()
        streamingDeltaBuffer.clear()
        streamingDeltaFlushJob = null
        setState { state ->
            val activeSessionId = state.activeSessionId
            state.copy(
                uiMessages = state.uiMessages.map { m ->
                    if (m.stableKey == key) {
                        val nextContent = m.content + flushed
                        val next = m.copy(content = nextContent)
                        // Bubbles that already have a server id get their longer content recorded
                        // in the cache under the active session and their role.
                        next.messageId?.let { id ->
                            AiChatMessageIdCache.remember(
                                ctx = appCtx,
                                sessionId = activeSessionId,
                                role = next.role,
                                content = next.content,
                                messageId = id
                            )
                        }
                        // If no bubble has this key, the flushed text is dropped.
                        next
                    } else {
                        m
                    }
                }
            )
        }
    }

    fun flushStreamingTextDeltaImmediate() {
        streamingDeltaFlushJob?.cancel()
        streamingDeltaFlushJob = null
        flushStreamingTextDelta()
        // Clearing the key means the next append starts a new owner without another flush.
        streamingDeltaAssistantKey = null
    }

    /**
     * Returns the event handler for one reply. userKeyForIds names the user bubble that should
     * receive the server's user message id.
     */
    private fun attachSseToAssistantKey(assistantKey: String, userKeyForIds: String?): suspend (AiChatStreamEvent) -> Unit = { ev ->
        onSseChunkReceived(assistantKey)
        when (ev) {
            is AiChatStreamEvent.TextDelta -> {
                appendStreamingTextDelta(assistantKey, ev.text)
            }
            is AiChatStreamEvent.Suggestions -> {
                lastStreamSuggestions = ev.items
                Timber.tag("AiChatStream").d("%s", "Suggestions applied key=$assistantKey items=${ev.items}")
                setState { state ->
                    state.copy(uiMessages = state.uiMessages.map { m ->
                        if (m.stableKey == assistantKey) {
                            m.copy(suggestions = ev.items)
                        } else m
                    })
                }
            }
            is AiChatStreamEvent.Meta -> {
                // A blank or missing language code leaves the bubble unchanged.
                ev.contentLanguageCode?.takeIf { it.isNotBlank() }?.let { code ->
                    setState { state ->
                        state.copy(uiMessages = state.uiMessages.map { m ->
                            if (m.stableKey == assistantKey) m.copy(contentLanguageCode = code) else m
                        })
                    }
                }
                // Only positive ids are applied, and the user id is applied only when a user
                // bubble key was given. The cache gets the content the bubble holds right now.
                ev.userMessageId?.takeIf { it > 0L }?.let { uid ->
                    if (userKeyForIds != null) {
                        val previousUserContent = _uiState.value.uiMessages.find { it.stableKey == userKeyForIds }?.content.orEmpty()
                        AiChatMessageIdCache.remember(
                            ctx = appCtx,
                            sessionId = _uiState.value.activeSessionId,
                            role = "user",
                            content = previousUserContent,
                            messageId = uid
                        )
                        setState { state ->
                            state.copy(uiMessages = state.uiMessages.map { m ->
                                if (m.stableKey == userKeyForIds) m.copy(messageId = uid) else m
                            })
                        }
                    }
                }
                // The assistant id is cached with the bubble's content as it is right now.
                ev.assistantMessageId?.takeIf { it > 0L }?.let { aid ->
                    val previous = _uiState.value.uiMessages.find { it.stableKey == assistantKey }?.content.orEmpty()
                    AiChatMessageIdCache.remember(
                        ctx = appCtx,
                        sessionId = _uiState.value.activeSessionId,
                        role = "assistant",
                        content = previous,
                        messageId = aid
                    )
                    setState { state ->
                        state.copy(uiMessages = state.uiMessages.map { m ->
                            if (m.stableKey == assistantKey) m.copy(messageId = aid) else m
                        })
                    }
                }
            }
            is AiChatStreamEvent.StreamDone -> {
                cancelStreamIdleTimeout()
                // Flushing first makes the logged total length and the finished bubble include the
                // last buffered delta.
                flushStreamingTextDeltaImmediate()
                val done = _uiState.value.uiMessages.find { it.stableKey == assistantKey }?.content.orEmpty()
                Timber.tag("AiChatStream").d(
                    "%s",
                    "StreamDone key=$assistantKey totalLen=${done.length} text=${formatAiChatStreamTextForLog(done)}"
                )
                // While a location is still awaited for this same bubble, the stream is closed but
                // the bubble stays marked as streaming.
                if (_uiState.value.awaitingLocation && pendingLocationAssistantKey == assistantKey) {
                    // 位置等待中：不收尾气泡，只断开流。
                    streamCtrl.cancel()
                } else {
                    // Only this reply's bubble is ended, and other assistant bubbles keep their
                    // state.
                    finalizeStreamingUi(assistantKey)
                    streamCtrl.cancel()
                }
            }
            is AiChatStreamEvent.ClientAction -> Unit
            is AiChatStreamEvent.LocationRequired -> {
                handleAiChatLocationRequired(ev, assistantKey)
            }
            is AiChatStreamEvent.LocationSnapshot -> {
                handleAiChatLocationSnapshot(ev, assistantKey)
            }
        }
    }

    /*
     * Handles a location_required event from the AI chat stream by recording the pending request,
     * marking the matching assistant message as waiting for location, then resolving permission and
     * position asynchronously. The pending fields and generation counter are shared state: each new
     * event overwrites the pending ids and bumps the generation, so an older resolution that finishes
     * later is dropped. Resolution either emits a permission-request effect for the UI or posts the
     * location snapshot for the pending request and assistant message.
     */
    /**
     * 申请定位授权并获取定位；需要弹权限时发出 RequestLocationPermission，拿到定位后上报。
     */
    private suspend fun continueAiChatAutoLocationFlow(permissionJustResolved: Boolean?) {
        val requestId = pendingLocationRequestId ?: return
        val aiChatKey = pendingLocationAssistantKey ?: return
        // Captured before the suspending call so a result that arrives after a newer event can be
        // recognised as stale.
        val generation = locationFlowGeneration
        val r =
            AssistantLocationPermission.authorizeThenLocateIfNeeded(
                appCtx,
                permissionJustResolved,
                true,
            )
        // 等待期间又来了新的 location_required，结果已过期
        if (generation != locationFlowGeneration) return
        when (r) {
            is AssistantLocationPermission.ResolveResult.NeedsPermissionPrompt -> {
                // With the screen off no prompt is shown; re-entering with permissionJustResolved
                // = false treats it as a denial.
                if (!AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(appCtx)) {
                    Timber.tag("AiChatLocation").i("location auto-flow screen_off → DENIED immediate")
                    continueAiChatAutoLocationFlow(permissionJustResolved = false)
                    return
                }
                Timber.tag("AiChatLocation").i("location auto-flow → RequestLocationPermission")
                // With no replay or buffer, this emit waits for current collectors and is lost if
                // none are collecting.
                _effects.emit(AiChatEffect.RequestLocationPermission)
            }
            is AssistantLocationPermission.ResolveResult.Snapshot -> {
                val payload = r.payload
                postAiChatLocationUpdateAndMaybeResume(
                    payload,
                    requestId,
                    aiChatKey,
                    generation,
                )
            }
        }
    }

    private fun handleAiChatLocationRequired(ev: AiChatStreamEvent.LocationRequired, assistantKey: String) {
        val p = ev.payload
        val prompt = p.permissionPromptText?.trim().orEmpty()
        Timber.tag("AiChatLocation").i(
            "%s",
            "📍 location_required requestId=${p.locationRequestId} promptLen=${prompt.length}",
        )
        pendingLocationRequestId = p.locationRequestId
        // A missing or blank context id from the event falls back to the stored one.
        pendingLocationContextId = (
            p.locationContextId?.takeIf { it.isNotBlank() }
                ?: AssistantLocationContextStore.locationContextId(appCtx)
            )
        pendingLocationAssistantKey = assistantKey
        locationRequiredPromptText = prompt.ifBlank { null }
        // Bumping here invalidates any auto-flow still waiting on a previous event.
        locationFlowGeneration++
        flushStreamingTextDeltaImmediate()

        setState { st ->
            st.copy(
                uiMessages =
                    st.uiMessages.map { ui ->
                        if (ui.stableKey == assistantKey) {
                            // A blank prompt keeps the message's existing content, so only a
                            // non-blank prompt replaces it.
                            ui.copy(
                                content = prompt.ifBlank { ui.content },
                                isStreaming = true,
                            )
                        } else {
                            ui
                        }
                    },
                streaming = true,
                awaitingLocation = true,
            )
        }
        // Runs in viewModelScope, so the flow is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            continueAiChatAutoLocationFlow(permissionJustResolved = null)
        }
    }

    /*
     * Handles the assistant chat's location step. When the server asks for the device's location, the
     * view model posts a location update and then either settles the assistant bubble or resumes the
     * streamed answer. Each flow carries a generation number, and any result whose number no longer
     * matches locationFlowGeneration is dropped. Stream snapshots are mapped onto one of two bubble
     * states: a waiting or idle state through applyAiChatLocationIdleBubble, or a terminal error
     * through failAiChatLocationBubble. Every edit replaces only the message whose stableKey equals
     * the assistant key and leaves the rest of uiMessages unchanged.
     */
    /**
     * Sends the location snapshot for one chat request and, if the server's reason and turn status
     * allow it, resumes the answer stream into the bubble keyed by assistantKey. If forceDecline
     * is true, it is passed to withOptionalDecline along with the snapshot, which yields the
     * payload and the user decision that are sent.
     */
    private suspend fun postAiChatLocationUpdateAndMaybeResume(
        snapshot: DeviceLocationPayload,
        requestId: String,
        assistantKey: String,
        flowGen: Long,
        forceDecline: Boolean = false,
    ) {
        // Clears the bubble and marks it streaming before any network work, so an earlier answer
        // or prompt is not shown while the update is in flight.
        setState { st ->
            st.copy(
                uiMessages = st.uiMessages.map { m ->
                    if (m.stableKey == assistantKey) m.copy(content = "", isStreaming = true) else m
                },
                streaming = true,
                awaitingLocation = true,
            )
        }

        // A blank or whitespace-only session id cannot address the server, so the bubble fails at
        // once and nothing is sent.
        val sid = _uiState.value.activeSessionId.trim()
        if (sid.isEmpty()) {
            val errMsg = appCtx.getString(R.string.common_operation_failed)
            failAiChatLocationBubble(assistantKey, errMsg, source = "update_skipped_empty_session")
            return
        }

        val locationContextId = pendingLocationContextId ?: AssistantLocationContextStore.locationContextId(appCtx)
        val (updatePayload, locationDecision) = snapshot.withOptionalDecline(forceDecline)
        Timber.tag("AiChatLocation").i(
            "location resolve → update status=%s perm=%s revision=%s userDecision=%s",
            updatePayload.status,
            updatePayload.permission,
            updatePayload.revision,
            locationDecision,
        )
        // The call runs on the IO dispatcher and returns a Result; a thrown failure lands in
        // exceptionOrNull rather than escaping.
        val resultUpdate = withContext(Dispatchers.IO) {
            ApiProvider.Location.update(
                sessionId = sid,
                chatRequestId = requestId,
                locationContextId = locationContextId,
                payload = updatePayload,
                userDecision = locationDecision,
            )
        }
        // A newer location flow has started; drop this result.
        if (flowGen != locationFlowGeneration) return

        // Both values are kept because a failure message may use either the response or the
        // exception.
        val respUpdate = resultUpdate.getOrNull()
        val updateEx = resultUpdate.exceptionOrNull()
        if (updateEx != null) {
            Timber.tag("AiChatLocation").w(
                updateEx,
                "location update failed ex=%s detail=%s",
                updateEx.javaClass.simpleName,
                updateEx.httpErrorDetailForDiagnostics(),
            )
        }

        // A missing response and a non-200 code take the same path; the text comes from the
        // payload status, the server message and the exception together.
        if (respUpdate == null || respUpdate.code != 200) {
            if (respUpdate != null) {
                Timber.tag("AiChatLocation").w(
                    "location update failed code=%s msg=%s data=%s",
                    respUpdate.code,
                    respUpdate.message,
                    respUpdate.data,
                )
            }
            failAiChatLocationBubble(
                assistantKey,
                appCtx.resolveLocationUpdateFailureMessage(
                    updatePayload.status,
                    respUpdate?.message,
                    updateEx,
                ),
                source = "update_failed",
            )
            return
        }

        val reason = respUpdate.data?.reason
        val turnStatusFromUpdate = respUpdate.data?.turnStatus
        Timber.tag("AiChatLocation").i(
            "location update ok reason=%s turnStatus=%s",
            reason,
            turnStatusFromUpdate,
        )
        // When no resume is needed, the top-level message wins over data.message, and blank
        // strings count as absent, so the idle bubble may fall back to its content or the prompt.
        if (!shouldResumeAfterLocationUpdate(reason, turnStatusFromUpdate)) {
            applyAiChatLocationIdleBubble(
                assistantKey,
                respUpdate.message?.takeIf { it.isNotBlank() } ?: respUpdate.data?.message?.takeIf { it.isNotBlank() },
            )
            return
        }

        // Captured so the stream callbacks call back into this instance.
        val vm = this
        // Events from the resume stream go through AiChatViewModelPostLocationFlow with
        // the same flowGen, so a newer flow silences them too.
        streamCtrl.startLocationResume(
            scope = viewModelScope,
            service = ApiProvider.service,
            body = LocationResumeReq(
                sessionId = sid,
                locationRequestId = requestId,
                locationContextId = locationContextId,
            ),
            onEvent = { ev -> AiChatViewModelPostLocationFlow(flowGen, vm, assistantKey)(ev) },
            onError = { e ->
                Timber.tag("AiChatLocation").e(e, "location resume failed: ${e.message}")
                if (flowGen == locationFlowGeneration) {
                    // If the error carries no usable message, the generic network error string is
                    // shown instead.
                    failAiChatLocationBubble(
                        assistantKey,
                        e.message?.takeIf { it.isNotBlank() } ?: appCtx.getString(R.string.error_network_error),
                        source = "resume_error",
                    )
                }
            },
            onFinally = {
                if (flowGen == locationFlowGeneration) {
                    // Recovery is launched only if no snapshot left the chat waiting; after
                    // WAITING_LOCATION or PROCESSING, awaitingLocation stays true and no recovery
                    // runs.
                    if (!_uiState.value.awaitingLocation) {
                        viewModelScope.launch { AiChatViewModelReloadMessages(vm)() }
                    }
                }
            },
        )
    }

    /**
     * Normalises turnStatus before matching, so " completed " becomes "COMPLETED". A status
     * outside the five listed cases changes nothing.
     */
    internal fun handleAiChatLocationSnapshot(ev: AiChatStreamEvent.LocationSnapshot, assistantKey: String) {
        val snapshot = ev.payload
        val turn = snapshot.turnStatus.trim().uppercase()
        Timber.tag("AiChatLocation").i(
            "location_snapshot turnStatus=%s key=%s answerLen=%s",
            turn, assistantKey, snapshot.answerContent?.length ?: 0,
        )
        when (turn) {
            "WAITING_LOCATION" -> {
                // Answer content is preferred over errorMessage; if both are blank, the idle
                // bubble keeps its content or falls back to the prompt.
                applyAiChatLocationIdleBubble(
                    assistantKey = assistantKey,
                    serverText = snapshot.answerContent?.takeIf { it.isNotBlank() }
                        ?: snapshot.errorMessage?.takeIf { it.isNotBlank() },
                )
            }
            "COMPLETED" -> {
                // The answer is trimmed, so an all-whitespace answer becomes empty and is then
                // passed on as null.
                val text = snapshot.answerContent?.trim().orEmpty()
                Timber.tag("AiChatLocation").i(
                    "location_snapshot COMPLETED key=%s answerLen=%s preview=%s",
                    assistantKey,
                    text.length,
                    text.take(80),
                )
                // This is the only snapshot path that ends the wait without an error, so
                // awaitingLocation is turned off here and the pending state is cleared.
                applyAiChatLocationIdleBubble(
                    assistantKey = assistantKey,
                    serverText = text.takeIf { it.isNotBlank() },
                    awaitingLocation = false,
                )
                clearPendingLocationState()
            }
            "CANCELLED" -> {
                // The source becomes "snapshot_cancelled", which tells the log line apart from the
                // FAILED branch.
                failAiChatLocationBubble(
                    assistantKey,
                    snapshot.errorMessage?.takeIf { it.isNotBlank() }
                        ?: appCtx.getString(R.string.common_operation_failed),
                    source = "snapshot_${turn.lowercase()}",
                )
            }
            "FAILED" -> {
                failAiChatLocationBubble(
                    assistantKey,
                    snapshot.errorMessage?.takeIf { it.isNotBlank() }
                        ?: appCtx.getString(R.string.common_operation_failed),
                    source = "snapshot_${turn.lowercase()}",
                )
            }
            "PROCESSING" -> {
                // Same reset as at the start of an update: the server is still working, so the
                // bubble goes back to an empty, streaming state.
                setState { st ->
                    st.copy(
                        uiMessages = st.uiMessages.map { m ->
                            if (m.stableKey == assistantKey) m.copy(content = "", isStreaming = true) else m
                        },
                        streaming = true,
                        awaitingLocation = true,
                    )
                }
            }
        }
    }

    /**
     * Settles the assistant bubble without marking it as an error. Text is chosen in this order:
     * non-blank server text, then existing content, then the location prompt, and otherwise an
     * empty bubble that keeps streaming.
     */
    private fun applyAiChatLocationIdleBubble(
        assistantKey: String,
        serverText: String? = null,
        awaitingLocation: Boolean = true,
    ) {
        val promptLocationText = locationRequiredPromptText?.takeIf { it.isNotBlank() }
        val abstractAnswerText = serverText?.takeIf { it.isNotBlank() }
        setState { st ->
            val next = st.uiMessages.map { m ->
                if (m.stableKey != assistantKey) return@map m
                // Example: with blank server text, a bubble holding "Hi" keeps "Hi" and stops
                // streaming. An empty bubble takes the prompt if one is set, and with no prompt it
                // stays empty and streaming.
                when {
                    abstractAnswerText != null -> m.copy(content = abstractAnswerText, isStreaming = false)
                    m.content.isNotBlank() -> m.copy(isStreaming = false)
                    promptLocationText != null -> m.copy(content = promptLocationText, isStreaming = false)
                    else -> m.copy(content = "", isStreaming = true)
                }
            }
            // The chat stays in streaming state only while the assistant bubble is still streaming.
            val stillStreaming = next.any { it.stableKey == assistantKey && it.isStreaming }
            st.copy(
                uiMessages = next,
                streaming = stillStreaming,
                awaitingLocation = awaitingLocation,
            )
        }
    }

    /**
     * Terminal failure for a location flow: it writes message into the bubble and turns off both
     * streaming and awaitingLocation. The source value only appears in the log.
     */
    private fun failAiChatLocationBubble(
        assistantKey: String,
        message: String,
        source: String = "unknown",
    ) {
        Timber.tag("AiChatLocation").w(
            "failLocationBubble source=%s key=%s msgPreview=%s",
            source,
            assistantKey,
            message.take(80),
        )
        // Pending location state is cleared on every failure path, before the bubble is rewritten.
        clearPendingLocationState()
        setState { st ->
            st.copy(
                streaming = false,
                awaitingLocation = false,
                uiMessages = st.uiMessages.map { m ->
                    if (m.stableKey != assistantKey) return@map m
                    // The error text replaces whatever partial answer the bubble held.
                    m.copy(
                        content = message,
                        isStreaming = false,
                    )
                },
            )
        }
    }

    /*
     * Sends user messages and regenerates assistant replies for an AI chat screen. UI state lives in a
     * MutableStateFlow, and stream activity is tracked by a shared AiChatStreamController. submitSend
     * sends at once when a session is ready. While a session is still bootstrapping or being created,
     * it instead parks one request, and a single job waits for the session and then sends it.
     * requestRegenerateAssistant swaps the clicked assistant bubble and everything after it for an
     * empty streaming draft at once. It then resolves the server message id in a coroutine and either
     * streams the new reply or restores the list snapshot taken at the start. Neither path starts
     * while a stream is running.
     */
    fun submitSend(
        text: String,
        branchFromMessageId: Long? = null,
        fromVoiceTranscript: Boolean = false,
        bypassVoiceInputMode: Boolean = false,
    ) {
        val trimmed = text.trim()
        val current = _uiState.value
        val lastMessage = current.uiMessages.lastOrNull()
        if (trimmed.isEmpty()) return
        // Any live stream, a pending location request, or a still-streaming last bubble blocks the
        // send, so two replies never stream at once.
        if (current.streaming || current.awaitingLocation || streamCtrl.isStreaming) return
        if (lastMessage?.isStreaming == true) return
        // Typed text is dropped while voice input mode is on, unless it came from a transcript or
        // a bypassing suggestion.
        if (!fromVoiceTranscript && !bypassVoiceInputMode && current.voiceInputMode) return
        val sendParams = mapOf(
            "input_mode" to when {
                // Bypass is checked first, so a suggestion tapped while in voice mode is logged as
                // "suggestion", not "voice".
                bypassVoiceInputMode -> "suggestion"
                fromVoiceTranscript || current.voiceInputMode -> "voice"
                else -> "text"
            },
            "text_len" to trimmed.length.toString(),
        )
        logAiChatEvent("send_message", extras = sendParams)

        // A session counts as not ready if one is being created, its creation job is still active,
        // or a blank new session is preferred but none is active.
        val needsNewSessionBootstrap = current.creatingSession ||
            (newSessionJob?.isActive == true) ||
            (preferBlankNewSession && _uiState.value.activeSessionId.isBlank())

        if (!current.sessionBootstrapLoading && !needsNewSessionBootstrap) {
            viewModelScope.launch {
                awaitNewSessionReady()
                performStreamSend(trimmed, branchFromMessageId)
            }
            return
        }

        // Only one send is queued while the session is still being set up.
        if (pendingSendDuringBootstrap != null) return
        pendingSendDuringBootstrap = PendingSendRequest(trimmed, branchFromMessageId)
        // An active waiting job will read the request just queued, so no second job is launched.
        if (pendingSendJob?.isActive == true) return
        pendingSendJob = viewModelScope.launch {
            awaitSessionBootstrap()
            awaitNewSessionReady()
            val pending = pendingSendDuringBootstrap
            // Cleared before sending so a new submit can queue again once this one starts.
            pendingSendDuringBootstrap = null
            if (pending == null) return@launch
            // A blank session id after both waits means no session was obtained, so the queued
            // text is dropped with a toast.
            if (_uiState.value.activeSessionId.isBlank()) {
                showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
                return@launch
            }
            performStreamSend(pending.text, pending.branchFromMessageId)
        }
    }

    /**
     * Returns null if the bubble is not in the list, no id is found, or no ordinal is found.
     * Example: for [user id 5, assistant without id], clicking the assistant gives messageId 5 and
     * preceding user id 5.
     */
    internal fun resolveRegenerateTarget(
        bubble: ChatBubbleUi,
        messages: List<ChatBubbleUi>,
        assistantOrdinalHint: Int? = null,
        precedingUserMessageIdHint: Long? = null,
    ): RegenerateTarget? {
        val clickedIdx = messages.indexOfFirst { it.stableKey == bubble.stableKey }
        if (clickedIdx < 0) return null
        val userAbove = messages.subList(0, clickedIdx).findLast { it.role.equals("user", true) }
        // Falls back to the preceding user message id when the assistant bubble has none yet.
        val oldMsgId = bubble.messageId ?: userAbove?.messageId ?: return null
        val assistantOrdinalClicked =
            assistantOrdinalHint ?: assistantOrdinalInConversation(messages, bubble.stableKey)
                ?: return null
        return RegenerateTarget(
            assistantMessageId = oldMsgId,
            precedingUserMessageId = userAbove?.messageId,
            assistantStableKey = bubble.stableKey,
            assistantOrdinal = assistantOrdinalClicked,
            currentUserMessageId = precedingUserMessageIdHint ?: userAbove?.messageId,
        )
    }

    fun requestRegenerateAssistant(bubble: ChatBubbleUi) {
        if (_uiState.value.streaming) return
        if (streamCtrl.isStreaming) return
        val cur = _uiState.value.uiMessages
        val clickedIdx = cur.indexOfFirst { it.stableKey == bubble.stableKey }
        if (clickedIdx < 0) return
        val ord = assistantOrdinalInConversation(cur, bubble.stableKey) ?: return
        val preUser = cur.subList(0, clickedIdx).findLast { it.role.equals("user", true) }
        // Keeps only the bubbles before the clicked one; clicking index 3 keeps indices 0 to 2.
        val prefix = cur.take(clickedIdx)
        // nanoTime makes each draft key distinct, so the new bubble never shares a stable key with
        // the one it replaces.
        val draftKey = "a_reg_${System.nanoTime()}"
        val hints = RegenerateRequestHints(
            prefix = prefix,
            assistantOrdinal = ord,
            hintMessageId = bubble.messageId,
            hintContent = bubble.content,
            hintStableKey = bubble.stableKey,
            precedingUserMessageId = preUser?.messageId,
        )
        stopAssistantTts("regenerate_stop_tts messageId=${bubble.messageId}", ord.toString())
        // TTS and the old stream are stopped before streaming is set true, so no stale output
        // reaches the new draft.
        abandonActiveStreamWithoutReload()
        setState {
            it.copy(
                streaming = true,
            )
        }
        beginAssistantStreamUi(
            assistantKey = draftKey,
            uiMessages = clearAssistantSuggestions(prefix) + ChatBubbleUi(
                stableKey = draftKey,
                role = "assistant",
                content = "",
                messageId = bubble.messageId,
                isStreaming = true,
            ),
            isRegenerate = true,
        )
        viewModelScope.launch {
            val resolvedId = resolveAssistantMessageIdForRegenerate(hints)
            val latestPrefix = prefix
            val preUserNow = latestPrefix.findLast { it.role.equals("user", true) }
            // The target keyed by draftKey points the stream at the new draft bubble, not at the
            // removed one.
            val target =
                resolvedId?.let {
                    RegenerateTarget(
                        assistantMessageId = it,
                        precedingUserMessageId = preUserNow?.messageId,
                        assistantStableKey = draftKey,
                        assistantOrdinal = ord,
                        currentUserMessageId = preUserNow?.messageId,
                    )
                }
            if (target == null) {
                val lastUser = preUserNow
                // A plain retry is tried only when the user text is non-empty and neither the
                // clicked bubble nor that user message has a server id.
                if (lastUser != null && lastUser.content.trim().isNotEmpty() &&
                    bubble.messageId == null && lastUser.messageId == null
                ) {
                    val recovered = launchRetryStreamAfterInterrupt(lastUser, draftKey)
                    // Any failure restores the snapshot taken before the draft replaced the tail
                    // of the list.
                    if (!recovered) rollbackAssistantStreamUi(cur)
                } else {
                    rollbackAssistantStreamUi(cur)
                    showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
                }
                return@launch
            }
            logAiChatEvent(
                "regenerate",
                extras = mapOf("message_index" to target.assistantOrdinal.toString()),
            )
            val ok = launchRegenerateStream(target, draftKey, allowEmptyStreamRetry = true)
            if (!ok) rollbackAssistantStreamUi(cur)
        }
    }

    /*
     * Drives the streaming turns of an AI chat screen: retrying an interrupted assistant reply,
     * regenerating a reply, editing a user message, and renaming a session. Each streaming action
     * follows the same pattern. It abandons any active stream, cuts the message list at the target
     * bubble, shows an optimistic list through beginAssistantStreamUi with an empty streaming
     * assistant bubble, then starts the stream in a coroutine. If the start fails, it restores the
     * list captured beforehand via rollbackAssistantStreamUi. All actions read and write the shared
     * _uiState and set its isStreaming flag before launching.
     */
    /**
     * Returns false without starting a stream when the user text is blank, session sync fails, or
     * no session id is known afterwards. The caller treats false as a signal to roll the UI back.
     */
    private suspend fun launchRetryStreamAfterInterrupt(
        precedingUser: ChatBubbleUi,
        assistantKey: String,
    ): Boolean {
        val messageContent = precedingUser.content.trim()
        if (messageContent.isEmpty()) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return false
        }
        // Snapshot taken before syncSessionBeforeStream, because the sync may change
        // activeSessionId.
        val curSnapBeforeSync = _uiState.value.activeSessionId.trim()

        if (!syncSessionBeforeStream(forRegenerate = false)) return false

        // Keep the session that was active before syncing.
        if (curSnapBeforeSync.isNotEmpty() && _uiState.value.activeSessionId.trim() != curSnapBeforeSync) {
            setState { it.copy(activeSessionId = curSnapBeforeSync) }
        }

        // Falls back to the post-sync id only when nothing was active before. For example, ""
        // before and "s1" after gives curSnap "s1".
        val curSnap = curSnapBeforeSync.ifEmpty { _uiState.value.activeSessionId.trim() }
        if (curSnap.isEmpty()) {
            showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return false
        }
        // The retry resends the preceding user text with that bubble's messageId. The stream fills
        // the assistantKey bubble, and precedingUser.stableKey identifies the user bubble it
        // answers.
        val serverUserMessageId = precedingUser.messageId

        activeStreamIsRegenerate = false
        trackReplyStart("send")
        launchNormalStream(
            withLocationDeclaration(
                StreamChatReq(
                    sessionId = curSnap,
                    message = messageContent,
                    chatType = getChatTypeForApi(),
                    id = getRecordingServerIdForApi(),
                    branchFromMessageId = serverUserMessageId,
                ),
            ),
            assistantKey,
            precedingUser.stableKey,
        )
        return true
    }

    /**
     * Returns silently if no bubble has the given key.
     */
    private fun retryAssistantStreamForInterruptedTurn(assistantStableKey: String) {
        val uiState = _uiState.value
        val assistantIndex = uiState.uiMessages.indexOfFirst { it.stableKey == assistantStableKey }
        if (assistantIndex < 0) return

        // Picks the last user bubble before the assistant. With [u1, a1, u2, a2] and a2 as the
        // target, assistantIndex is 3, precedingUser is u2, and prefix is [u1, a1, u2].
        val precedingUser = uiState.uiMessages.subList(0, assistantIndex)
            .lastOrNull { it.role.equals("user", ignoreCase = true) }
        // A missing user bubble also yields an empty string here, so the later precedingUser!! is
        // only reached when it is non-null.
        if (precedingUser?.content?.trim().orEmpty().isEmpty()) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return
        }

        val prefix = uiState.uiMessages.take(assistantIndex)
        // A nanoTime-based key gives the replacement bubble a key different from the interrupted
        // one.
        val newKey = "a_retry_${System.nanoTime()}"

        abandonActiveStreamWithoutReload()

        setState { it.copy(streaming = true) }

        val lastId = newKey

        beginAssistantStreamUi(
            lastId,
            clearAssistantSuggestions(prefix) + ChatBubbleUi(
                stableKey = lastId,
                role = "assistant",
                content = "",
                messageId = null,
                isStreaming = true,
            ),
        )

        viewModelScope.launch {
            if (!launchRetryStreamAfterInterrupt(precedingUser!!, newKey)) {
                // Rolls back to the list captured before the change, which brings the interrupted
                // bubble back.
                rollbackAssistantStreamUi(uiState.uiMessages)
            }
        }
    }

    /**
     * Regenerates the assistant reply [assistantMessageId], dropping it and every later bubble
     * before streaming the new reply.
     *
     * @param assistantOrdinal ordinal used to locate the bubble ([resolveRegenerateBubbleIndex]);
     *   counted from the earlier assistant bubbles when null.
     */
    fun regenerateAssistant(
        assistantMessageId: Long,
        currentUserMessageId: Long? = null,
        targetAssistantStableKey: String? = null,
        assistantOrdinal: Int? = null,
        /** Server `message_id` of the user turn immediately preceding this assistant reply. */
        precedingUserMessageId: Long? = null,
        allowEmptyStreamRetry: Boolean = false,
    ) {
        // TTS is stopped and the old stream abandoned before the bubble index is resolved against
        // the current list.
        stopAssistantTts("regenerate_stop_tts messageId=$assistantMessageId")
        abandonActiveStreamWithoutReload()

        val uiState = _uiState.value
        val msgs = uiState.uiMessages
        val aIdx = resolveRegenerateBubbleIndex(
            messages = msgs,
            stableKey = targetAssistantStableKey,
            messageId = assistantMessageId,
            assistantOrdinal = assistantOrdinal,
            precedingUserMessageId = precedingUserMessageId,
        )
        if (aIdx < 0) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return
        }

        val prefix = msgs.take(aIdx)
        // Reuses the caller's stable key when one is given, so the replacement bubble keeps the
        // same key. Otherwise a fresh key is made.
        val regenKey = targetAssistantStableKey ?: "a_reg_${System.nanoTime()}"
        // Without an explicit ordinal, counts the assistant bubbles before the target. For prefix
        // [u, a, u], regenOrdinal is 1.
        val regenOrdinal =
            assistantOrdinal ?: prefix.count { it.role.equals("assistant", ignoreCase = true) }
        val pendingRegen = RegenerateTarget(
            assistantMessageId = assistantMessageId,
            currentUserMessageId = currentUserMessageId,
            assistantStableKey = regenKey,
            assistantOrdinal = regenOrdinal,
            precedingUserMessageId = precedingUserMessageId,
        )

        setState { it.copy(streaming = true) }

        // Unlike retry and edit, the new bubble carries the original assistantMessageId, and the
        // stream is marked as a regenerate.
        beginAssistantStreamUi(
            regenKey,
            clearAssistantSuggestions(prefix) + ChatBubbleUi(
                stableKey = regenKey,
                role = "assistant",
                content = "",
                messageId = assistantMessageId,
                isStreaming = true,
            ),
            isRegenerate = true,
        )

        viewModelScope.launch {
            if (!launchRegenerateStream(pendingRegen, regenKey, allowEmptyStreamRetry)) {
                rollbackAssistantStreamUi(msgs)
            }
        }
    }

    /**
     * Edit a user bubble: branch from its position (discard later messages), then stream.
     */
    fun submitEditUserMessage(userMessageId: Long, newText: String) {
        val text = newText.trim()
        // Blank edits are ignored without a toast.
        if (text.isEmpty()) return
        logAiChatEvent("user_message_edit_commit", extras = mapOf("text_len" to text.length.toString()))
        abandonActiveStreamWithoutReload()
        val uiState = _uiState.value
        // Matches both the role and the server messageId, so an assistant bubble with the same id
        // is never picked.
        val uidx = uiState.uiMessages.indexOfFirst {
            it.role.equals("user", ignoreCase = true) && it.messageId == userMessageId
        }
        if (uidx < 0) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return
        }
        // The two keys come from separate nanoTime calls, so the user and assistant bubbles get
        // distinct keys.
        val optimNewUser = "u_edit_${System.nanoTime()}"
        val optimSend = "a_edit_${System.nanoTime()}"
        // The prefix excludes the edited bubble; it is replaced by a new user bubble with the same
        // messageId and the new text.
        val prefix = uiState.uiMessages.take(uidx)
        setState { it.copy(streaming = true) }
        beginAssistantStreamUi(
            optimSend,
            clearAssistantSuggestions(prefix) + ChatBubbleUi(
                stableKey = optimNewUser,
                role = "user",
                content = text,
                messageId = userMessageId,
            ) + ChatBubbleUi(
                stableKey = optimSend,
                role = "assistant",
                content = "",
                messageId = null,
                isStreaming = true,
            ),
        )
        viewModelScope.launch {
            // Any failure to get a session restores the list as it was before the edit.
            if (!syncSessionBeforeStream(false)) {
                rollbackAssistantStreamUi(uiState.uiMessages)
                return@launch
            }
            // Unlike the retry path, this uses the post-sync session id directly.
            val curSnap = _uiState.value.activeSessionId.trim()
            if (curSnap.isEmpty()) {
                rollbackAssistantStreamUi(uiState.uiMessages)
                return@launch
            }
            trackReplyStart("send")
            launchNormalStream(
                withLocationDeclaration(
                    StreamChatReq(
                        sessionId = curSnap,
                        message = text,
                        chatType = getChatTypeForApi(),
                        id = getRecordingServerIdForApi(),
                        branchFromMessageId = userMessageId,
                    ),
                ),
                optimSend,
                optimNewUser,
            )
        }
    }

    /**
     * The rename runs in viewModelScope, so it is cancelled if the view model is cleared.
     */
    fun renameSession(item: SessionList, newTitle: String) {
        viewModelScope.launch {
            RenameSessionJob(newTitle, this@AiChatViewModel, item)()
        }
    }

    /*
     * Backs the AI chat screen by holding one AiChatUiState flow and a stream of one-shot AiChatEffect
     * events, and by coordinating session deletion, session switching, TTS stopping, audio
     * transcription and stopping a streamed reply. Server calls and local record deletion run on
     * Dispatchers.IO, while state changes go through setState inside viewModelScope. Streaming is
     * checked through both the ui state's streaming flag and streamCtrl.isStreaming, and either one
     * counts as active.
     */
    /** 删除单个历史会话。 */
    fun deleteSession(item: SessionList) {
        deleteSessions(listOf(item))
    }

    fun deleteSessions(items: Collection<SessionList>) {
        // An empty collection returns without launching a coroutine.
        if (items.isEmpty()) return
        viewModelScope.launch {
            DeleteSessionsJob(items, this@AiChatViewModel).run()
        }
    }

    /** Removes the local messages of [ids] and the cached session list of this chat type and record. */
    private suspend fun deleteSessionRecords(ids: List<String>, chatType: String, businessId: Long?) {
        for (id in ids) {
            runCatching { AiChatMessageStore.delete(appCtx, id) }
        }
        runCatching { AiChatSessionStore.clearScope(appCtx, sessionScopeKey(chatType, businessId)) }
    }

    fun deleteAllSessions() {
        viewModelScope.launch {
            // Without a recording id the server call cannot be made, so the same failure toast is
            // shown.
            val recordId = getRecordingServerIdForApi()
            if (recordId == null) {
                showToast(appCtx.getString(R.string.ai_chat_delete_sessions_failed))
                return@launch
            }
            val type = getChatTypeForApi()
            val ok = withContext(Dispatchers.IO) { runCatching { repository.deleteAllSessions(recordId, type) }.getOrDefault(false) }
            if (!ok) {
                showToast(appCtx.getString(R.string.ai_chat_delete_sessions_failed))
                return@launch
            }
            // The ids come from the current sessionItems, read after the server delete succeeded,
            // and are used to remove the matching local records.
            val ids = _uiState.value.sessionItems.map { it.sessionId }
            withContext(Dispatchers.IO) { deleteSessionRecords(ids, type, recordId) }
            // State is cleared before startNewChatSession(false) runs, so the new session starts
            // from an empty list.
            setState {
                it.copy(
                    activeSessionId = "",
                    uiMessages = emptyList(),
                    sideSheetExpanded = false,
                    sessionItems = emptyList(),
                )
            }
            startNewChatSession(false)
        }
    }

    fun openSession(item: SessionList) {
        viewModelScope.launch {
            preferBlankNewSession = false
            newSessionJob?.cancel()
            newSessionJob = null
            // The generation bump and the cancelled job happen even when the picked session is
            // already active.
            sessionGeneration++
            setState { it.copy(creatingSession = false, sideSheetExpanded = false) }
            val id = item.sessionId
            // Reopening the active session only closes the list and does not log or navigate.
            if (id == _uiState.value.activeSessionId) return@launch
            logAiChatEvent(
                action = "select_history_session",
                extras = mapOf("picked_session_id" to item.sessionId)
            )
            _effects.emit(
                AiChatEffect.NavigateToSession(
                    sessionId = id,
                    businessId = item.audioRecordId.toLong(),
                    chatType = item.chatType.trim().ifBlank { "recording" },
                )
            )
        }
    }

    /** 停止当前 TTS 播放（包含队列）。 */
    fun stopAssistantTts(
        logMessage: String,
        messageIndex: String? = null,
    ) {
        audioQueueManager.clear()
        Timber.tag("AiChatTTS").d(logMessage)
        // The queue is cleared and the stop is logged in every case, but a null or blank index
        // skips the tts_stop event.
        val normalizedIndex = messageIndex?.takeIf { it.isNotBlank() } ?: return
        logAiChatEvent(
            action = "tts_stop",
            extras = mapOf(
                "message_index" to normalizedIndex
            )
        )
    }

    /** 将录音文件转写为文本（IO 线程） */
    suspend fun transcribeAudio(file: File): Result<String> = withContext(Dispatchers.IO) {
        transcribeAudioBody(file)
    }

    /** 停止流式生成：取消流式请求，定稿或移除当前助手消息 */
    fun stopStreamingGeneration() {
        // The call returns early only when neither the ui state nor the controller reports
        // streaming.
        if (!_uiState.value.streaming && !streamCtrl.isStreaming) return
        logAiChatEvent(action = "stop_generation")
        manualStopRequested = true
        cancelStreamIdleTimeout()
        // Pending text deltas are flushed first so the hasAssistantText check sees every chunk
        // received so far.
        flushStreamingTextDeltaImmediate()
        val assistantKey = activeStreamAssistantKey
            ?: _uiState.value.uiMessages
                .lastOrNull { it.role.equals("assistant", ignoreCase = true) && it.isStreaming }
                ?.stableKey
        val hasAssistantText = assistantKey
            ?.let { key -> _uiState.value.uiMessages.firstOrNull { it.stableKey == key }?.content }
            .orEmpty()
            .isNotBlank()
        // An assistant bubble with no text yet, for example when stop is pressed before the first
        // token, is removed instead of finalized.
        if (assistantKey != null && !hasAssistantText) {
            setState {
                it.copy(
                    uiMessages = it.uiMessages.filterNot { msg -> msg.stableKey == assistantKey },
                    streaming = false,
                )
            }
            activeStreamAssistantKey = null
        } else {
            finalizeStreamingUi(assistantKey)
        }
        // The request is cancelled only after the UI has settled, and the resulting messages are
        // then saved for a non-blank session id.
        streamCtrl.cancel()
        viewModelScope.launch {
            val sid = _uiState.value.activeSessionId.trim()
            if (sid.isNotEmpty()) {
                persistMessagesToLocal(sid, _uiState.value.uiMessages)
            }
        }
    }

    fun refreshAfterSessionChanged() {
        viewModelScope.launch {
            persistLastOpenedSession()
            // The last opened session is persisted first, and the server reload is skipped while
            // either streaming flag is set.
            if (_uiState.value.streaming || streamCtrl.isStreaming) return@launch
            reloadMessagesFromApi()
        }
    }

    /*
     * Holds the AI chat screen's state in one state flow, drives a streaming controller and shows
     * toasts from any thread. When the ViewModel is cleared, it stops streaming and speech, then saves
     * the active session's messages to the message store.
     */
    internal fun showToast(message: String) {
        // Main.immediate shows the toast at once when already on the main thread and posts it
        // otherwise, so callers on any dispatcher can use this.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ToastUtils.showShort(appCtx, message)
        }
    }

    override fun onCleared() {
        super.onCleared()
        cancelStreamIdleTimeout()
        // The stream-stopping calls come first so that the message snapshot taken below reflects
        // their effects.
        flushStreamingTextDeltaImmediate()
        streamCtrl.cancel()
        stopAssistantTts("viewmodel_cleared_stop_tts")
        // A blank or whitespace-only session id means there is nothing to save.
        val sid = _uiState.value.activeSessionId.trim()
        val messages = _uiState.value.uiMessages
        // 销毁前同步落盘当前会话的消息，失败时忽略
        if (sid.isNotEmpty()) {
            runCatching {
                // runBlocking is used because viewModelScope is already cancelled here, and
                // runCatching drops any save error so clearing never throws.
                runBlocking(Dispatchers.IO) {
                    AiChatMessageStore.save(appCtx, sid, messages)
                }
            }
        }
    }

    private data class PendingSendRequest(
        val text: String,
        val branchFromMessageId: Long?,
    )

    private data class RegenerateRequestHints(
        val prefix: List<ChatBubbleUi>,
        val assistantOrdinal: Int,
        val hintMessageId: Long?,
        val hintContent: String,
        val hintStableKey: String,
        val precedingUserMessageId: Long?,
    )

    internal data class RegenerateTarget(
        val assistantMessageId: Long,
        val currentUserMessageId: Long?,
        val assistantStableKey: String,
        val assistantOrdinal: Int,
        val precedingUserMessageId: Long?,
    )

    private companion object {
        /**
         * Both values are in milliseconds.
         */
        private const val STREAMING_DELTA_BATCH_MS = 50L
        private const val STREAM_IDLE_TIMEOUT_MS = 4000L
    }
}
