/*
 * Holds the state of an assistant chat screen in one MutableStateFlow, which the UI reads as
 * uiState, and sends one-off effects through a shared flow. It tracks which resource the chat is
 * bound to (text, recording or translation) and decides when a binding change must clear the
 * session id. It also coordinates assistant text-to-speech. A lazily built streaming TTS client
 * and audio queue report playback through callbacks. The preparing and playing bubble keys are
 * kept both in private fields and in the UI state. Stream TTS buffers and older-history pagination
 * each have their own reset routine that clears their related fields together.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.AIConvState
import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.continuity.ContinuedHistoryMapper
import com.example.dymestyandroid.ai.continuity.LogicalConversation
import com.example.dymestyandroid.ai.realtime.AiChatWorkflowAckReporter
import com.example.dymestyandroid.ai.realtime.CalendarOutcomeRef
import com.example.dymestyandroid.ai.realtime.CalendarWorkflowReceipt
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceClientAction
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceClientActionHandler
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceDemoScope
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.ai.realtime.ScheduleCreateCardStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationAction
import com.example.dymestyandroid.ai.realtime.ScheduleMutationCardStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.ScheduleMutationIdempotencyStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationScope
import com.example.dymestyandroid.ai.realtime.ScheduleMutationStatus
import com.example.dymestyandroid.ai.realtime.ScheduleQueryCardStore
import com.example.dymestyandroid.ai.realtime.ScheduleQueryLocalFallback
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateStatus
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryResult
import com.example.dymestyandroid.ai.realtime.VoiceSessionPhase
import com.example.dymestyandroid.ai.realtime.VoiceSilentScheduleCreate
import com.example.dymestyandroid.ai.realtime.VoiceSilentScheduleMutation
import com.example.dymestyandroid.ai.realtime.decodeScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.encodeScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.mapScheduleCreateFailure
import com.example.dymestyandroid.ai.realtime.parseScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.parseScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.parseScheduleQueryParams
import com.example.dymestyandroid.ai.realtime.scheduleCreateDraftFromToolResultContent
import com.example.dymestyandroid.ai.realtime.selectedItems
import com.example.dymestyandroid.ai.realtime.toReceipt
import com.example.dymestyandroid.ai.realtime.withChangesApplied
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.AiChatStreamEvent
import com.example.dymestyandroid.api.AiConversationHistoryItemResp
import com.example.dymestyandroid.api.AiConversationHistoryMessageResp
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.api.RestartStreamChatReq
import com.example.dymestyandroid.api.StreamChatReq
import com.example.dymestyandroid.api.httpErrorDetailForDiagnostics
import com.example.dymestyandroid.assistant.AssistantVoiceLocaleCatalog
import com.example.dymestyandroid.assistant.location.AssistantLocationContextStore
import com.example.dymestyandroid.assistant.location.AssistantLocationPermission
import com.example.dymestyandroid.assistant.location.DeviceLocationPayload
import com.example.dymestyandroid.assistant.location.LocationResumeReq
import com.example.dymestyandroid.assistant.location.resolveLocationUpdateFailureMessage
import com.example.dymestyandroid.assistant.location.shouldResumeAfterLocationUpdate
import com.example.dymestyandroid.assistant.location.withOptionalDecline
import com.example.dymestyandroid.audio.BluetoothAudioOutputMonitor
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aichat.assistantOrdinalInConversation
import com.example.dymestyandroid.data.aichat.findAssistantBubbleAfterReload
import com.example.dymestyandroid.data.aichat.normalizeApiMessagesForDisplay
import com.example.dymestyandroid.data.aichat.preserveLocalTrailingAssistantAnswerIfMissingFromApi
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.data.aihistory.AiHistoryMapper
import com.example.dymestyandroid.data.aihistory.AiHistoryPrefetch
import com.example.dymestyandroid.locale.appClientLocaleTag
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import com.example.dymestyandroid.storage.AssistantPrefs
import com.example.dymestyandroid.storage.AssistantTtsPcmCache
import com.example.dymestyandroid.storage.LanguagePrefs
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.AssistantEnterPerf
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache
import com.example.dymestyandroid.ui.components.assistant.diffSelectedResources
import com.example.dymestyandroid.ui.components.assistant.mergeSelectedResources
import com.example.dymestyandroid.ui.components.assistant.resourceKey
import com.example.dymestyandroid.ui.components.assistant.toSubmitRef
import com.example.dymestyandroid.ui.hasCalendarPermissions
import com.example.dymestyandroid.ui.hasFullCalendarDataAccess
import com.example.dymestyandroid.ui.indexOfScheduleQueryCardInCurrentTurn
import com.example.dymestyandroid.ui.isScheduleMutationSupersededByNewerUserMessage
import com.example.dymestyandroid.ui.mergeApiBubblesWithPreservedScheduleCards
import com.example.dymestyandroid.ui.mergeScheduleCardsByUserOrdinal
import com.example.dymestyandroid.ui.mergeStoredScheduleCreateCards
import com.example.dymestyandroid.ui.mergeStoredScheduleMutationCards
import com.example.dymestyandroid.ui.mergeStoredScheduleQueryCards
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoStreamTtsClient
import com.example.dymestyandroid.utils.AutoStreamTtsPlayback
import com.example.dymestyandroid.utils.BleConnectionStatus
import com.example.dymestyandroid.utils.ToastUtils
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.yield
import retrofit2.HttpException
import timber.log.Timber

class AssistantChatViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The application context is kept here, and locationDeclarationPair uses it to read the stored
     * location context id.
     */
    internal val appCtx: Context = app.applicationContext
    internal val repository = AiChatRepository()
    /** 进行中的主流式请求。 */
    private val streamCtrl = AiChatStreamController()

    /**
     * Lazy, so the queue is built only on first use, and it runs in viewModelScope, so its
     * coroutines are cancelled when the view model is cleared.
     */
    private val audioQueueManager: AudioQueueManager by lazy {
        AudioQueueManager(appCtx, viewModelScope)
    }

    /**
     * The callbacks are attached once, when the client is first used. Playback start moves the
     * stream key from preparing to playing and logs it. Idle clears the keys unless a key is still
     * only preparing. Errors clear both keys.
     */
    private val autoStreamTtsClient: AutoStreamTtsClient by lazy {
        AutoStreamTtsClient(appCtx).apply {
            setOnPlaybackStart {
                // Sets playing to the current stream key and clears preparing. If
                // streamTtsAssistantKey is null, both keys end up null.
                publishTtsKeys(null, streamTtsAssistantKey)
                streamTtsAssistantKey?.let { key ->
                    assistantOrdinalInConversation(_uiState.value.messages, key)?.let { ord ->
                        AssistantAnalytics.logConversation(
                            context = appCtx,
                            action = "tts_play",
                            ext = mapOf("message_index" to ord.toString()),
                        )
                    }
                }
            }
            setOnPlaybackIdle {
                val preparing = ttsPreparingAssistantKey
                // Idle while something was playing means that playback finished, so both keys are
                // cleared. Idle with only a preparing key means that audio has not started yet, so
                // the key is kept and the bubble stays marked as preparing.
                if (ttsPlayingAssistantKey != null) {
                    publishTtsKeys(null, null)
                } else {
                    // 仍有准备中的 key 时保留，不清空。
                    if (preparing != null) {
                        Timber.tag(TAG).i("tts_idle keep preparing key=$preparing")
                    } else {
                        publishTtsKeys(null, null)
                    }
                }
            }
            // Any TTS error clears both keys, whatever was preparing or playing.
            setOnTtsError { err ->
                Timber.tag(TAG).w("tts_error err=$err")
                publishTtsKeys(null, null)
            }
        }
    }
    private val voiceManager: RealtimeVoiceSessionManager by lazy {
        RealtimeVoiceSessionManager.getInstance(appCtx)
    }
    /**
     * Last applied fingerprint, compared in trySkipApplySameFingerprint. A null value never
     * matches, because a built fingerprint always contains separators.
     */
    internal var lastAppliedHistoryFingerprint: String? = null

    /** resume 路径：沿用已有 sessionId 续聊，切换资源时不清空会话 */
    private var resumeWithoutCreate: Boolean = false

    /**
     * Both end-of-stream paths in handleAssistantStreamFinally reset this, so the suppression lasts
     * for one stream only.
     */
    private var suppressStreamTextForScheduleQuery: Boolean = false
    /**
     * Reset to false at the start of every send or edit so schedule-query state from an earlier
     * stream does not leak into the next one.
     */
    private var receivedQueryScheduleThisStream: Boolean = false

    /**
     * Handlers compare this with the generation they captured; any mismatch means a newer stream
     * owns the UI, and the handler backs off.
     */
    internal var streamGeneration: Long = 0L

    /**
     * Incremented before each latest-history launch, which passes its captured value on; after a
     * newer bootstrap, an older launch's value no longer equals this field.
     */
    private var latestOpenGeneration: Long = 0L

    /**
     * Raised once for every location-required event. Each async pass captures the value at its
     * start and compares it afterwards. For example, if a pass starts at 3 and a second event
     * raises the counter to 4, the first pass drops its result.
     */
    internal var locationFlowGeneration: Long = 0L
    /**
     * Set to true just before the prompt audio starts. It goes back to false when speakFullText
     * returns or when interruptLocationPromptTtsIfNeeded runs.
     */
    private var locationPromptTtsActive: Boolean = false
    /**
     * Shown in a waiting bubble only when there is no server text and the bubble is empty.
     */
    private var locationRequiredPromptText: String? = null
    private var pendingLocationAssistantKey: String? = null
    /**
     * When set, this is the context id sent with updates and resumes; when null, the id from
     * AssistantLocationContextStore is used.
     */
    private var pendingLocationContextId: String? = null
    internal var pendingLocationRequestId: String? = null
    /**
     * A reset sets preferBlankNewSession to true and this flag to false, so the two are never both
     * true afterwards.
     */
    private var pendingAutoResumeLatestHistory: Boolean = false
    /**
     * Null rather than an empty map when nothing is pending; see
     * setPendingVoiceScheduleCardsHandoff.
     */
    private var pendingVoiceScheduleCardsHandoff: Map<Int, List<ChatBubbleUi>>? = null

    /**
     * Set by [clearMessagesForNewChat] so that a blank new session is preferred.
     */
    private var preferBlankNewSession: Boolean = false

    /**
     * The fields from here to streamTtsFinished describe the current streamed reply.
     * resetStreamTtsBuffer resets them all together for each new assistant key.
     */
    private var streamTtsCaptureStarted: Boolean = false
    /**
     * Reply text kept for auto TTS apart from the bubble content; Meta handling checks whether it
     * is non-empty before marking TTS as preparing.
     */
    private val streamTtsRaw = StringBuilder()
    /** [streamTtsRaw] 中已送入 TTS 的字符数。 */
    private var streamTtsSentCharCount: Int = 0
    /**
     * Last TTS language applied from a Meta event; it is compared ignoring case only to log
     * whether the language switched.
     */
    private var streamTtsLang: String? = null
    /**
     * True only when the latest regional Meta event set ttsLocaleRequired to true; it is passed on
     * to onContentLanguageCode.
     */
    private var streamTtsRequireLocaleMatch: Boolean = false
    /**
     * Set once a Meta event carries both ttsLanguageCode and ttsLocaleRequired; after that, a Meta
     * event with only contentLanguageCode counts as a protocol mix.
     */
    private var streamTtsSawRegionalProtocol: Boolean = false
    /**
     * When set, flush does nothing, and finish only marks the turn finished, so no further text or
     * finish reaches the client for this stream.
     */
    private var streamTtsStoppedForProtocol: Boolean = false
    /** 流式 PCM 落盘使用的 stableKey（未 finish 前 messageId 可能为 0）。 */
    private var streamTtsAssistantKey: String? = null
    /** 本轮是否已向 Auto 发送 finish。 */
    private var streamTtsFinished: Boolean = false
    /**
     * These two keys are written by publishTtsKeys, which also copies them into uiState.
     * rematerializeTtsKeysAfterReload rewrites all three TTS key fields directly, without updating
     * uiState.
     */
    private var ttsPreparingAssistantKey: String? = null
    /**
     * Both TTS keys are copied into the published state on each apply, after
     * rematerializeTtsKeysAfterReload has had a chance to change them.
     */
    private var ttsPlayingAssistantKey: String? = null
    /**
     * Cancelled and cleared at the start of every non-legacy reload, so background page loads from
     * an earlier reload cannot write into the new one.
     */
    private var historyRemainingJob: Job? = null
    /**
     * Consumed by the next reload and reset to null before any suspension, so an anchor applies to
     * exactly one reload.
     */
    private var pendingAnchorMessageId: Long? = null

    /**
     * Older-history cursors; resetOlderHistoryPagination sets both back to 0.
     */
    internal var nextLocalOlderOffset: Int = 0
    /**
     * Counts down. Values below 1 mean no remote pages remain. Once the local offset is also 0 or
     * less, hasOlderHistory becomes false.
     */
    internal var nextRemoteOlderPage: Int = 0
    /**
     * Incremented once per send or edit, so the first ask in the session gets ordinal 1; the
     * captured value travels into performStream.
     */
    internal var userAskOrdinalInSession: Int = 0
    private var olderHistoryLoadJob: Job? = null

    /**
     * All UI state changes go through update with copy, so concurrent writers each apply their
     * change to the latest value.
     */
    internal val _uiState = MutableStateFlow(AssistantChatUiState())
    val uiState: StateFlow<AssistantChatUiState> = _uiState.asStateFlow()

    /**
     * With no replay, effects emitted while nothing collects are lost. The 8 extra buffer slots
     * let tryEmit succeed and emitters avoid suspending while a slow collector falls up to 8
     * values behind.
     */
    internal val _effects = MutableSharedFlow<AssistantChatEffect>(extraBufferCapacity = 8)
    val effects = _effects.asSharedFlow()

    /**
     * Resources already attached to this conversation; resources from a newly created session are
     * merged into it, not substituted.
     */
    internal var conversationResources: List<RealtimeVoiceSelectedResource> = emptyList()
    /**
     * Cleared whenever a history session is resumed, so resources picked for the old session are
     * not sent in the new one.
     */
    private var pendingSendResources: List<RealtimeVoiceSelectedResource> = emptyList()

    /**
     * Cancels any in-flight older-history load before clearing the identity fields and cursors, so
     * a late result cannot act on the cleared state. The state is copied only when a flag is set;
     * otherwise the same object is returned.
     */
    private fun resetOlderHistoryPagination() {
        olderHistoryLoadJob?.cancel()
        olderHistoryLoadJob = null
        olderHistoryUserId = ""
        olderHistorySourceType = ""
        olderHistoryConversationId = ""
        nextLocalOlderOffset = 0
        nextRemoteOlderPage = 0
        _uiState.update {
            if (it.hasOlderHistory || it.loadingOlderHistory) {
                it.copy(hasOlderHistory = false, loadingOlderHistory = false)
            } else {
                it
            }
        }
    }

    /**
     * Writes the field and the UI state together so that conversationSelectedResources and the UI
     * always see the same list.
     */
    @JvmName("updateConversationResources")
    internal fun setConversationResources(resources: List<RealtimeVoiceSelectedResource>) {
        conversationResources = resources
        _uiState.update { it.copy(conversationSelectedResources = resources) }
    }

    fun currentSessionId(): String = _uiState.value.sessionId.trim()
    fun currentChatType(): String = _uiState.value.chatType
    fun currentBusinessId(): Long? = _uiState.value.businessId
    fun currentHistorySourceType(): String = _uiState.value.historySourceType
    /**
     * Counts as busy while the UI shows streaming, while waiting for a location, or while the
     * stream controller still reports an open stream.
     */
    fun isStreaming(): Boolean = _uiState.value.streaming || _uiState.value.awaitingLocation || streamCtrl.isStreaming
    fun conversationSelectedResources(): List<RealtimeVoiceSelectedResource> = conversationResources
    fun conversationSelectedCount(): Int = conversationResources.size
    fun conversationResourceKeys(): Set<String> = conversationResources.map { it.resourceKey() }.toSet()

    fun applySelectedResource(type: String?, id: Long?) {
        // An id of 0 or below is treated as no resource. For example, type "recording" with id 0
        // becomes chatType text with businessId null.
        val normalizedId = id?.takeIf { it > 0L }
        // Type matching ignores case, so "Recording" with id 42 gives recording/42. An unknown
        // type such as "image" with id 5 falls back to text with businessId null.
        val chat = when {
            normalizedId == null -> "text"
            type.equals("recording", ignoreCase = true) -> "recording"
            type.equals("translation", ignoreCase = true) -> "translation"
            else -> "text"
        }
        val bid = if (chat == "text") null else normalizedId
        _uiState.update { prev ->
            val chatChanged = prev.chatType != chat || prev.businessId != bid
            // The session is cleared only on a real binding change outside resume mode. Going from
            // recording/42 to translation/7 clears it. When both the old and the new businessId
            // are null, for example switching voice to text, the session is kept.
            val clearSession = chatChanged && !resumeWithoutCreate && !(bid == null && prev.businessId == null)
            Timber.tag(TAG).i("applySelectedResource type=$type id=$id → chatType=$chat businessId=$bid clearSession=$clearSession prevSession=${prev.sessionId.take(8)}")
            prev.copy(
                chatType = if (resumeWithoutCreate && prev.chatType.equals("voice", true) && bid == null) prev.chatType else chat,
                businessId = bid,
                sessionId = if (clearSession) "" else prev.sessionId,
            )
        }
    }

    /** 多选文件后：退出单资源会话并回落到 text；语音续聊保持不变。 */
    fun onMultiFileSelectionChanged() {
        // The branches are checked in order. A resumed voice chat is left untouched. Any bound
        // resource is dropped back to text. Any other type that is neither text nor voice is set
        // to text.
        _uiState.update { prev ->
            if (resumeWithoutCreate && prev.chatType.equals("voice", true)) prev
            else if (prev.businessId != null) prev.copy(chatType = "text", businessId = null)
            else if (!prev.chatType.equals("text", true) && !prev.chatType.equals("voice", true)) prev.copy(chatType = "text")
            else prev
        }
    }

    /**
     * Assign TTS keys only through this method, so the private fields and the UI state never
     * disagree.
     */
    private fun publishTtsKeys(preparing: String?, playing: String?) {
        ttsPreparingAssistantKey = preparing
        ttsPlayingAssistantKey = playing
        _uiState.update { it.copy(ttsPreparingAssistantKey = preparing, ttsPlayingAssistantKey = playing) }
    }

    /** 流式播报 key 尚未处于准备或播放状态时，将其标记为准备中。 */
    private fun markTtsPreparingIfNeeded() {
        val k = streamTtsAssistantKey ?: return
        // Skipping keys that are already set prevents a playing key from being downgraded back to
        // preparing.
        if (ttsPlayingAssistantKey == k || ttsPreparingAssistantKey == k) return
        publishTtsKeys(k, null)
    }

    /**
     * 停止当前助手语音：中止流式 TTS，清空播报 key 与音频队列。
     */
    fun stopAssistantTts(reason: String = "stop") {
        // The key is read before it is cleared below. The stop is logged only for reasons
        // containing user_stop and only when a key was active.
        val k = ttsPlayingAssistantKey ?: ttsPreparingAssistantKey
        if (reason.contains("user_stop") && k != null) {
            assistantOrdinalInConversation(_uiState.value.messages, k)?.let { ord ->
                AssistantAnalytics.logConversation(
                    context = appCtx,
                    action = "tts_stop",
                    ext = mapOf("message_index" to ord.toString()),
                )
            }
        }
        // The client is aborted first so that no new playback-start callback can re-set the keys
        // after they are cleared. Queued audio is then dropped.
        autoStreamTtsClient.abort(reason)
        publishTtsKeys(null, null)
        audioQueueManager.clear()
        Timber.tag(TAG).i("stopAssistantTts reason=$reason")
    }

    /** 点击喇叭：同一条「正在处理或正在播」则完全停；否则从本条正文手动播。 */
    fun toggleAssistantTts(stableKey: String) {
        val key = stableKey.trim()
        if (key.isEmpty()) return
        // Tapping a bubble that is preparing or playing stops it. A blank key, or a key with no
        // matching bubble, does nothing.
        if (ttsPlayingAssistantKey == key || ttsPreparingAssistantKey == key) {
            stopAssistantTts("user_stop key=$key")
            return
        }
        val bubble = _uiState.value.messages.firstOrNull { it.stableKey == key } ?: return
        speakAssistantBubble(bubble)
    }

    /** 历史重载后，把 TTS 相关 key 映射到合并后列表中的对应气泡。 */
    private fun rematerializeTtsKeysAfterReload(prev: List<ChatBubbleUi>, merged: List<ChatBubbleUi>) {
        // Resolves each key in this order: blank becomes null, a key still present is kept, a key
        // unknown before the reload is kept, then the same messageId and role is tried, then the
        // same role and identical non-blank content. If nothing matches, the old key is kept. For
        // example, a local key whose bubble reloads with messageId 9 maps to the stableKey of the
        // merged bubble with id 9.
        fun remap(key: String?): String? {
            if (key.isNullOrBlank()) return null
            if (merged.any { it.stableKey == key }) return key
            val old = prev.firstOrNull { it.stableKey == key } ?: return key
            old.messageId?.let { oid ->
                val hit = merged.firstOrNull { it.messageId == oid && it.role.equals(old.role, ignoreCase = true) }
                hit?.stableKey?.let { return it }
            }
            val t = old.content
            if (t.isNotBlank()) {
                merged.firstOrNull { it.role.equals(old.role, ignoreCase = true) && it.content == t }?.stableKey?.let { return it }
            }
            return key
        }
        streamTtsAssistantKey = remap(streamTtsAssistantKey)
        ttsPreparingAssistantKey = remap(ttsPreparingAssistantKey)
        ttsPlayingAssistantKey = remap(ttsPlayingAssistantKey)
    }

    fun interruptChatTTS(reason: String = "interrupt") {
        stopAssistantTts(reason)
    }

    fun chatPlaybackEnabled(): Boolean = canSpeakAssistantTts(false)

    /**
     * Every stream flag starts false and the sent-character count starts at 0, so a new reply
     * never inherits protocol or finish state from the previous one.
     */
    private fun resetStreamTtsBuffer(assistantKey: String?) {
        streamTtsAssistantKey = assistantKey
        streamTtsRaw.clear()
        streamTtsSentCharCount = 0
        streamTtsLang = null
        streamTtsRequireLocaleMatch = false
        streamTtsSawRegionalProtocol = false
        streamTtsStoppedForProtocol = false
        streamTtsFinished = false
        streamTtsCaptureStarted = false
    }

    private fun stopStreamTtsForProtocol(reason: String) {
        // This guard makes the stop happen once per stream; the flag is cleared only by
        // resetStreamTtsBuffer.
        if (streamTtsStoppedForProtocol) return
        streamTtsStoppedForProtocol = true
        Timber.tag(TAG).w("tts_protocol_stop reason=$reason key=$streamTtsAssistantKey")
        autoStreamTtsClient.abort(reason)
        publishTtsKeys(null, null)
    }

    companion object {
        private const val TAG = "AssistantChatVM"
        private const val BUBBLE_DIAG_TAG = "AssistantBubbleDiag"
        private const val SCHEDULE_CARD_DIAG_TAG = "ScheduleCardDiag"
        const val SILENT_LOCAL_PAGE_SIZE = 50
        const val SILENT_LOCAL_PAGE_YIELD_MS = 1L
    }

    /**
     * These fields identify whose older history is being paged; resetOlderHistoryPagination clears
     * them to empty strings.
     */
    internal var olderHistoryUserId: String = ""
    internal var olderHistorySourceType: String = ""
    /**
     * A load runs only when this equals the trimmed session id and the user id is non-empty.
     */
    internal var olderHistoryConversationId: String = ""


    /*
     * Streams an assistant reply to text-to-speech as its display text grows. The reply text collects
     * in streamTtsRaw, and flushStreamTextToAutoTts sends only the characters not yet sent to the
     * stream TTS client. On the first send it starts PCM capture under a cache key.
     * finishStreamAutoTtsIfNeeded flushes the remaining text, rebinds the capture key to the final
     * message id and text, and ends the turn. The stream key and language must be set before any of
     * this does anything, and canSpeakAssistantTts gates every step on mute state and BLE connection.
     */
    /**
     * Keeps the chat UI state, one-shot effects and the bookkeeping for the current TTS stream, all
     * held in mutable fields that the private methods below share.
     */
    /**
     * Sets the started flag only after every check passes, so a failed gate or missing key or
     * language leaves capture unstarted and the next flush tries again.
     */
    private fun ensureStreamPcmCaptureStarted() {
        if (streamTtsCaptureStarted) return
        if (!canSpeakAssistantTts()) return
        val key = streamTtsAssistantKey ?: return
        val lang = streamTtsLang ?: return
        if (lang.isBlank()) return
        // If the message is missing or its messageId is zero or null, the provisional key is used;
        // for example, an unsaved reply with id 0 gets provisionalKey(key, lang).
        val msg = _uiState.value.messages.firstOrNull { it.stableKey == key }
        val messageId = msg?.messageId
        val text = streamTtsRaw.toString()
        // 尚无持久化 messageId 时先用临时 key，finish 时再重绑
        val cacheKey = if (messageId != null && messageId > 0L) {
            AssistantTtsPcmCache.cacheKey(
                messageId = messageId,
                text = text,
                lang = lang,
            )
        } else {
            AssistantTtsPcmCache.provisionalKey(key, lang)
        }
        autoStreamTtsClient.startPcmCapture(cacheKey)
        streamTtsCaptureStarted = true
        Timber.tag("AssistantChatVM").i("tts_cache capture_start key=$cacheKey")
    }

    /**
     * Runs only once capture has started. It recomputes the key from the current messageId and
     * text so PCM captured under a provisional key ends up under the final one.
     */
    private fun rebindStreamPcmCaptureIfNeeded() {
        if (!streamTtsCaptureStarted) return
        val key = streamTtsAssistantKey ?: return
        val lang = streamTtsLang ?: return
        if (lang.isBlank()) return
        val msg = _uiState.value.messages.firstOrNull { it.stableKey == key }
        // When no streamed text exists, the stored message content is used so the key still
        // reflects what was spoken.
        val text = streamTtsRaw.toString().ifBlank { msg?.content.orEmpty() }
        val cacheKey = AssistantTtsPcmCache.cacheKey(
            messageId = msg?.messageId,
            text = text,
            lang = lang,
        )
        autoStreamTtsClient.rebindPcmCaptureKey(cacheKey)
    }

    /**
     * Checks mute first, then BLE connection, and reports only the first failure. A missing cached
     * Bluetooth output is only logged and does not block.
     */
    private fun canSpeakAssistantTts(logSkip: Boolean = false, notifyUser: Boolean = false): Boolean {
        if (voiceManager.isMuted.value) {
            if (logSkip) Timber.tag("AssistantChatVM").i("tts_diag gate BLOCK muted")
            if (notifyUser) viewModelScope.launch { _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_tts_muted_message)) }
            return false
        }
        if (!BleConnectionStatus.isBleConnected(appCtx)) {
            if (logSkip) Timber.tag("AssistantChatVM").i("tts_diag gate BLOCK ble_not_connected")
            if (notifyUser) viewModelScope.launch { _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_bluetooth_required_message)) }
            return false
        }
        if (!BluetoothAudioOutputMonitor.hasBluetoothOutputCached()) {
            Timber.tag("AssistantChatVM").i("tts_diag gate WARN bt_output_cached=false (仍继续合成)")
        }
        return true
    }

    /**
     * The gate runs on the caller's thread; receiver registration and preconnect run on
     * Dispatchers.Default.
     */
    private fun maybePreconnectAutoTts() {
        if (!canSpeakAssistantTts(logSkip = true)) {
            Timber.tag("AssistantChatVM").i("tts_diag preconnect SKIP gate")
            return
        }
        viewModelScope.launch(Dispatchers.Default) {
            BluetoothAudioOutputMonitor.ensureRegistered(appCtx)
            autoStreamTtsClient.preconnect()
        }
    }

    /**
     * 将 [streamTtsRaw]（displayText）中尚未发送的前缀交给 Auto，用于长回复的边出字边合成。
     */
    private fun flushStreamTextToAutoTts() {
        if (streamTtsStoppedForProtocol) {
            Timber.tag("AssistantChatVM").i("tts_diag flush SKIP protocol_stop key=$streamTtsAssistantKey")
            return
        }
        if (!canSpeakAssistantTts(logSkip = true)) {
            Timber.tag("AssistantChatVM").i(
                "tts_diag flush SKIP gate sent=$streamTtsSentCharCount rawLen=${streamTtsRaw.length}",
            )
            return
        }
        val lang = streamTtsLang
        if (lang.isNullOrBlank()) {
            Timber.tag("AssistantChatVM").i(
                "tts_diag flush SKIP no_lang sent=$streamTtsSentCharCount rawLen=${streamTtsRaw.length}",
            )
            return
        }
        val full = streamTtsRaw.toString()
        // Example: sent=5 and raw "Hello world" (length 11) gives delta " world" and sent=11. A
        // second call with no new text returns here.
        if (streamTtsSentCharCount >= full.length) return
        val delta = full.substring(streamTtsSentCharCount)
        // The counter advances before the client call, so if appendText fails, those characters
        // are not resent.
        streamTtsSentCharCount = full.length
        ensureStreamPcmCaptureStarted()
        markTtsPreparingIfNeeded()
        autoStreamTtsClient.appendText(delta)
        Timber.tag("AssistantChatVM").i(
            "tts_diag flush→client len=${delta.length} sent=$streamTtsSentCharCount lang=$streamTtsLang key=$streamTtsAssistantKey",
        )
    }

    /**
     * Does not set the finished flag when the gate or language check fails, so a later call can
     * still finish the turn.
     */
    private fun finishStreamAutoTtsIfNeeded() {
        if (streamTtsStoppedForProtocol) {
            streamTtsFinished = true
            Timber.tag("AssistantChatVM").i("tts_diag finish SKIP protocol_stop key=$streamTtsAssistantKey")
            return
        }
        if (streamTtsFinished) {
            Timber.tag("AssistantChatVM").i("tts_diag finish SKIP already_finished key=$streamTtsAssistantKey")
            return
        }
        if (!canSpeakAssistantTts(logSkip = true)) {
            Timber.tag("AssistantChatVM").w(
                "tts_diag finish SKIP gate — 若此前已 start/append，本轮可能卡在无 finish",
            )
            return
        }
        val lang = streamTtsLang
        if (lang.isNullOrBlank()) {
            Timber.tag("AssistantChatVM").w(
                "tts_diag finish SKIP no_lang rawLen=${streamTtsRaw.length} sent=$streamTtsSentCharCount — 无 meta.contentLanguageCode 则不会有 TTS",
            )
            return
        }
        // Flushes first because flush ignores the finished flag, so the tail text reaches the
        // client before finishTurn.
        flushStreamTextToAutoTts()
        streamTtsFinished = true
        rebindStreamPcmCaptureIfNeeded()
        markTtsPreparingIfNeeded()
        autoStreamTtsClient.finishTurn()
        Timber.tag("AssistantChatVM").i(
            "tts_diag finish→client key=$streamTtsAssistantKey lang=$streamTtsLang sent=$streamTtsSentCharCount rawLen=${streamTtsRaw.length}",
        )
    }

    /*
     * Reads one assistant chat bubble aloud. speakAssistantBubble checks the text and TTS
     * availability, marks the bubble as preparing, then resolves a language in a coroutine through
     * resolveBubbleTtsLanguage. With a language, it either replays a cached file for that message,
     * text and language, or streams the full text and asks for capture under a matching cache key. The
     * two stream fields record which bubble and language the current read-aloud uses, and problems
     * reach the user as effects on a shared flow.
     */
    private fun speakAssistantBubble(bubble: ChatBubbleUi) {
        val text = bubble.content
        if (text.isBlank()) {
            Timber.tag("AssistantChatVM").i("tts_skip reason=blank_text key=%s", bubble.stableKey)
            return
        }
        // Both flags are set, so a refusal here is logged and also reported to the user.
        if (!canSpeakAssistantTts(logSkip = true, notifyUser = true)) {
            return
        }
        // Set synchronously, before the coroutine starts, so the key is already recorded while the
        // language is still being resolved.
        streamTtsAssistantKey = bubble.stableKey
        publishTtsKeys(preparing = bubble.stableKey, playing = null)
        viewModelScope.launch {
            val lang = resolveBubbleTtsLanguage(bubble)
            // Clears the preparing key on this path so the bubble is not left marked as preparing.
            if (lang.isNullOrBlank()) {
                Timber.tag("AssistantChatVM").i("tts_skip reason=no_host_language key=%s", bubble.stableKey)
                publishTtsKeys(preparing = null, playing = null)
                _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_tts_no_language_message))
                return@launch
            }
            streamTtsLang = lang
            // The lookup depends on message id, text and language together, so changed text or
            // another language misses the cache.
            val cached = AssistantTtsPcmCache.absolutePathIfExists(appCtx, bubble.messageId, text, lang)
            if (cached != null) {
                Timber.tag("AssistantChatVM").i(
                    "tts_speak_bubble hit key=%s mid=%s len=%d lang=%s",
                    bubble.stableKey,
                    bubble.messageId,
                    text.length,
                    lang,
                )
                autoStreamTtsClient.playCachedWav(cached)
                return@launch
            }
            // Built from the same three values as the lookup above, so a later request with
            // identical inputs can find what this playback captures.
            val captureKey = AssistantTtsPcmCache.cacheKey(bubble.messageId, text, lang)
            Timber.tag("AssistantChatVM").i(
                "tts_speak_bubble miss key=%s mid=%s len=%d lang=%s capture=%s",
                bubble.stableKey,
                bubble.messageId,
                text.length,
                lang,
                captureKey,
            )
            // A language the catalog cannot map to an id still plays, but is not captured to the
            // cache.
            val captureSupported = AssistantVoiceLocaleCatalog.languageIdFromContentCode(lang) != null
            AutoStreamTtsPlayback.speakFullText(
                client = autoStreamTtsClient,
                text = text,
                languageCode = lang,
                captureKey = captureKey.takeIf { captureSupported },
            )
        }
    }

    /**
     * Bubble TTS language first, then the content language (mapped through voice locale overrides),
     * then the saved translation target, then the saved recording language.
     */
    private suspend fun resolveBubbleTtsLanguage(bubble: ChatBubbleUi): String? {
        // An explicit bubble TTS language wins even when a content language is also set.
        bubble.ttsLanguageCode?.takeIf { it.isNotBlank() }?.let { return it }
        val raw = bubble.contentLanguageCode?.takeIf { it.isNotBlank() }
        if (raw != null) {
            val overrides = AssistantPrefs.getVoiceLocaleOverrides(appCtx)
            // When no locale resolves, the raw code is used as is. For example, content "xx" with
            // no matching override or catalog entry returns "xx".
            return AssistantVoiceLocaleCatalog.resolveTtsLocaleForContent(raw, overrides) ?: raw
        }
        // Blank saved values count as missing, so the chain moves on. It returns null only when
        // both are absent, which leads to the no-language toast.
        return LanguagePrefs.getSavedTranslationToLanguage(appCtx).takeIf { !it.isNullOrBlank() }
            ?: LanguagePrefs.getSavedRecordingLanguage(appCtx).takeIf { !it.isNullOrBlank() }
    }

    /*
     * Holds the assistant chat screen's state in a StateFlow and, on each bootstrap, decides whether
     * to keep the current conversation, switch to a requested session, or look up the most recent
     * history session. The private flags carry choices from one bootstrap call to the next. Session
     * reloads and the open-mode preference read run on the IO dispatcher inside viewModelScope, so
     * they stop when the view model is cleared.
     */
    fun bootstrap(
        resumeSessionId: String?,
        chatTypeArg: String,
        historySourceTypeArg: String,
        resumeWithoutCreate: Boolean,
        skipAutoResumeLatestHistory: Boolean,
        anchorMessageId: Long?,
    ) {
        AssistantEnterPerf.mark("bootstrap_start")
        // Null and whitespace-only ids both become empty, which means no session was requested.
        val sid = resumeSessionId?.trim().orEmpty()
        // With no requested session, a current session already set and no positive anchor, the
        // screen keeps what it shows and only the TTS preconnect step runs.
        if (
            sid.isEmpty() &&
            _uiState.value.sessionId.trim().isNotEmpty() &&
            (anchorMessageId == null || anchorMessageId <= 0L)
        ) {
            maybePreconnectAutoTts()
            AssistantEnterPerf.mark("bootstrap_end")
            return
        }
        val chat = chatTypeArg.trim().ifBlank { "text" }
        // Example: a blank chat type gives "text" and source "ai_chat"; "Voice" matches
        // case-insensitively and gives "ai_voice".
        val sourceArg = historySourceTypeArg.trim().ifBlank { if (chat.equals("voice", true)) "ai_voice" else "ai_chat" }
        // Zero or negative anchor ids count as no anchor.
        val anchor = anchorMessageId?.takeIf { it > 0L }
        // Reopening the already loaded session without an anchor only refreshes chat type, source
        // and error, so its messages and any running stream stay untouched.
        if (
            sid.isNotEmpty() &&
            sid == _uiState.value.sessionId.trim() &&
            anchor == null &&
            _uiState.value.messages.isNotEmpty()
        ) {
            this.resumeWithoutCreate = resumeWithoutCreate
            _uiState.update { st ->
                st.copy(chatType = chat, historySourceType = sourceArg, errorMessage = null)
            }
            Timber.tag("AssistantChatVM").i("bootstrap skip same-session already loaded session=$sid")
            AssistantEnterPerf.mark("bootstrap_end")
            return
        }
        if (sid.isNotEmpty()) {
            preferBlankNewSession = false
            pendingAutoResumeLatestHistory = false
            // The fingerprint is forgotten only on a session switch, so the new session's history
            // is never compared with the old one's.
            if (sid != _uiState.value.sessionId.trim()) {
                lastAppliedHistoryFingerprint = null
            }
        }
        this.resumeWithoutCreate = resumeWithoutCreate
        pendingAnchorMessageId = anchor
        val anchoredUnseen = anchor != null
        // Resuming a different session, or the same one at an anchor, drops the running stream,
        // per-session counters, attachments and pagination before the state is replaced.
        if (resumeWithoutCreate && sid.isNotEmpty() && (sid != _uiState.value.sessionId || anchoredUnseen)) {
            abortStream()
            userAskOrdinalInSession = 0
            receivedQueryScheduleThisStream = false
            setConversationResources(emptyList())
            pendingSendResources = emptyList<RealtimeVoiceSelectedResource>()
            lastAppliedHistoryFingerprint = null
            resetOlderHistoryPagination()
        }
        _uiState.update { st ->
            val clearAttachmentsAndOlderState = resumeWithoutCreate && sid.isNotEmpty() && (sid != st.sessionId || anchoredUnseen)
            st.copy(
                sessionId = sid,
                chatType = chat,
                historySourceType = sourceArg,
                messages = if (clearAttachmentsAndOlderState) emptyList() else st.messages,
                errorMessage = null,
                showTopLoadEarlierCta = false,
                streaming = if (clearAttachmentsAndOlderState) false else st.streaming,
                conversationSelectedResources = if (clearAttachmentsAndOlderState) emptyList() else st.conversationSelectedResources,
                loadOlderError = null,
            )
        }
        // When the latest-history lookup will run, preconnect waits for the preference read
        // instead of running at the end of bootstrap.
        val deferPreconnectForOpenLatest =
            sid.isEmpty() && !preferBlankNewSession && !skipAutoResumeLatestHistory
        if (sid.isNotEmpty()) {
            viewModelScope.launch(Dispatchers.IO) {
                // An anchored open reloads at the anchor kept in pendingAnchorMessageId.
                reloadMessages()
            }
        } else if (!preferBlankNewSession && !skipAutoResumeLatestHistory) {
            latestOpenGeneration++
            val gen = latestOpenGeneration
            viewModelScope.launch(Dispatchers.IO) {
                val openMode = AssistantPrefs.getDefaultOpenMode(appCtx)
                // Any open mode other than "lastSession" keeps the blank session and runs the
                // deferred preconnect here.
                if (openMode != "lastSession") {
                    if (deferPreconnectForOpenLatest) maybePreconnectAutoTts()
                    return@launch
                }
                // Set before the lookup starts, so the flag is already true while the latest
                // session is being opened.
                pendingAutoResumeLatestHistory = true
                openLatestHistorySessionIfAny(gen)
            }
        }
        if (!deferPreconnectForOpenLatest) maybePreconnectAutoTts()
        AssistantEnterPerf.mark("bootstrap_end")
    }

    /*
     * Holds the assistant chat screen state in a StateFlow and reopens the user's most recent history
     * conversation. It first reads a disk-cached list page and then a remote list page. After every
     * suspension it checks that the open generation is still current and that auto-resume is still
     * wanted. Every path that gets past the first checks ends in finishOpenLatest.
     */
    /**
     * Exits that happen before the user id is read leave pendingAutoResumeLatestHistory set and
     * skip finishOpenLatest.
     */
    private suspend fun openLatestHistorySessionIfAny(generation: Long) {
        if (generation != latestOpenGeneration) return
        if (!pendingAutoResumeLatestHistory || preferBlankNewSession) return
        // A missing user or id gives an empty string, which ends the flow before any chat state is
        // touched.
        val uid = withContext(Dispatchers.IO) { UserPrefs.loadUser(appCtx)?.id?.toString().orEmpty() }
        if (uid.isEmpty()) {
            finishOpenLatest()
            return
        }
        // The per-session counters and stream flags are reset before either list is read.
        abortStream()
        userAskOrdinalInSession = 0
        receivedQueryScheduleThisStream = false
        pendingSendResources = emptyList()
        _uiState.update {
            it.copy(
                streaming = false,
                streamError = null,
                pendingMusicAutoplayAfterSend = false,
            )
        }
        // ① 离线缓存首页①条：马上回填气泡（无网也可看最近一条）
        AssistantEnterPerf.mark("openLatest_cache_list_start")
        val cached = withContext(Dispatchers.IO) {
            // Reads page 1 with size 20, and only the first resumable item of that page is used.
            val cl = AiConversationHistoryRepository.listCached(appCtx, uid, 1, 20)
            AiHistoryPrefetch.firstResumableHistoryItem(cl.items)
        }
        AssistantEnterPerf.mark("openLatest_cache_list_end")
        // Checked again because a newer open or a blank-session request may have arrived during
        // the IO.
        if (generation != latestOpenGeneration) return
        if (!pendingAutoResumeLatestHistory || preferBlankNewSession) return
        if (cached != null) {
            AssistantEnterPerf.mark("openLatest_open_session_cache")
            // The third argument is true only on this cache path.
            openLatestHistorySession(generation, cached, true)
        }
        // ② 再静默拉服务端列表首页，校准最近会话
        AssistantEnterPerf.mark("openLatest_remote_list_start")
        val remote = withContext(Dispatchers.IO) {
            val rl = AiConversationHistoryRepository.listRemoteAndCache(appCtx, uid, 1, 20, true)
            AiHistoryPrefetch.firstResumableHistoryItem(rl.items)
        }
        AssistantEnterPerf.mark("openLatest_remote_list_end")
        if (generation != latestOpenGeneration) return
        if (!pendingAutoResumeLatestHistory || preferBlankNewSession) return
        // Bubbles already shown, such as from the cache, are never replaced by the remote result,
        // even when the remote top conversation differs; the difference is only logged.
        if (_uiState.value.messages.isNotEmpty()) {
            val curSid = _uiState.value.sessionId.trim()
            val topCid = remote?.conversationId?.trim().orEmpty()
            if (curSid.isNotEmpty() && topCid.isNotEmpty() && topCid != curSid) {
                Timber.tag("AssistantChatVM").i(
                    "openLatestHistory keep cached session=$curSid (remote firstResumable=$topCid differs; bubbles already shown)"
                )
            }
            finishOpenLatest()
            return
        }
        if (remote == null) {
            finishOpenLatest()
            return
        }
        val item = remote
        val topId = item.conversationId!!.trim()
        val curSid = _uiState.value.sessionId.trim()
        // When the remote top item is the session already open, it is reloaded from disk instead
        // of being opened again.
        if (curSid.isNotEmpty() && curSid == topId) {
            reloadMessages(cacheFirst = true)
        } else {
            openLatestHistorySession(generation, item, false)
        }
        finishOpenLatest()
    }

    /**
     * Clearing the flag makes any later call return at the flag check.
     */
    private fun finishOpenLatest() {
        pendingAutoResumeLatestHistory = false
        maybePreconnectAutoTts()
    }

    /*
     * Holds the assistant chat screen's state in a state flow and one-off effects in a buffered shared
     * flow. It handles resuming history sessions, handing off voice schedule cards and cancelling the
     * streaming reply. Generation counters keep stale work from acting: openLatestHistorySession
     * proceeds only while its generation equals latestOpenGeneration, and abortStream advances
     * streamGeneration. Aborting does not wait for the stream to stop. abortStreamAndAwaitIdle adds
     * polling of the stream controller, so callers that need a quiet stream before starting new work
     * should use it.
     */
    /**
     * 打开最近一次历史会话；generation 已过期、不再等待自动恢复或偏好空白新会话时跳过。
     */
    private suspend fun openLatestHistorySession(
        generation: Long,
        item: AiConversationHistoryItemResp,
        fromCache: Boolean
    ) {
        // A newer open request has replaced this one, for example generation 3 finishing after
        // latestOpenGeneration moved to 4, so its result is dropped.
        if (generation != latestOpenGeneration) return
        if (!pendingAutoResumeLatestHistory || preferBlankNewSession) return
        // The !! calls throw if conversationId or sourceType is null, so callers must pass an item
        // with both set.
        val sessionId = item.conversationId!!.trim()
        val sourceType = item.sourceType!!.trim()
        // A blank or missing chatType is derived from the source, for example "AI_VOICE" gives
        // "voice" and any other source gives "text".
        val chatType = item.chatType
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: if (sourceType.equals("ai_voice", ignoreCase = true)) "voice" else "text"
        resumeWithoutCreate = true
        val currentSessionId = _uiState.value.sessionId.trim()
        // 仅当来自缓存且仍是同一会话（或当前无会话）时保留已有消息
        val clearMessages = !(fromCache && (currentSessionId.isEmpty() || currentSessionId == sessionId))
        if (clearMessages) {
            lastAppliedHistoryFingerprint = null
        }
        // Streaming, the location wait and the voice runtime config are reset in every case, since
        // they belong to whatever was active before the switch.
        _uiState.update { state ->
            state.copy(
                sessionId = sessionId,
                chatType = chatType,
                historySourceType = sourceType,
                messages = if (clearMessages) emptyList() else state.messages,
                streaming = false,
                realtimeVoiceRuntimeConfig = null,
                awaitingLocation = false,
                conversationSelectedResources = if (clearMessages) emptyList() else state.conversationSelectedResources
            )
        }
        if (clearMessages) {
            setConversationResources(emptyList())
        }
        Timber.tag("AssistantChatVM").i(
            "openLatestHistorySession session=$sessionId source=$sourceType chatType=$chatType " +
                "fromCache=$fromCache clearMessages=$clearMessages"
        )
        // Messages reload only after the state has switched, so the load sees the new sessionId.
        // The effect is emitted last, once state is in place.
        reloadMessages()
        _effects.emit(AssistantChatEffect.OpenedRecentSession(sessionId, sourceType, chatType))
    }

    fun applyLogicalConversation(conversation: LogicalConversation) {
        // Switches to an existing conversation without loading messages or emitting an effect; a
        // blank id leaves everything unchanged.
        val conversationId = conversation.aiChatSessionId.trim()
        if (conversationId.isEmpty()) return
        preferBlankNewSession = false
        resumeWithoutCreate = true
        // The chat type falls back to the current state's type, then to "voice" when that is blank
        // too.
        val inferredChatType = conversation.chatType
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: _uiState.value.chatType.ifBlank { "voice" }
        // A blank source type follows the inferred chat type: "voice" in any case gives
        // "ai_voice", and anything else gives "ai_chat".
        val sourceType = conversation.historySourceType.trim().ifBlank {
            if (inferredChatType.equals("voice", ignoreCase = true)) {
                "ai_voice"
            } else {
                "ai_chat"
            }
        }
        _uiState.update {
            it.copy(
                sessionId = conversationId,
                chatType = inferredChatType,
                historySourceType = sourceType,
                realtimeVoiceRuntimeConfig = null
            )
        }
    }

    /**
     * 按用户句序号缓存语音回合的日程卡片：查询卡片记入 [ScheduleQueryCardStore]，
     * 只保留新建 / 修改卡片待交接。
     */
    fun setPendingVoiceScheduleCardsHandoff(cardsByUserOrdinal: Map<Int, List<ChatBubbleUi>>) {
        // An empty input clears any pending handoff instead of merging with it.
        if (cardsByUserOrdinal.isEmpty()) {
            pendingVoiceScheduleCardsHandoff = null
            return
        }
        // Without a session id no query card is remembered, but creation and mutation cards are
        // still kept.
        val sid = _uiState.value.sessionId.trim()
        val filtered = cardsByUserOrdinal
            .mapNotNull { (ordinal, bubbles) ->
                bubbles.forEach { bubble ->
                    val query = bubble.scheduleQuery
                    if (query != null && sid.isNotEmpty()) {
                        ScheduleQueryCardStore.remember(appCtx, sid, ordinal, query)
                    }
                }
                // A bubble with both a query and a create card is remembered and also kept.
                val cardsOnly = bubbles.filter { bubble ->
                    bubble.scheduleCreate != null || bubble.scheduleMutation != null
                }
                // For example, {1:[query], 2:[create]} leaves only {2:[create]}.
                if (cardsOnly.isEmpty()) null else ordinal to cardsOnly
            }.toMap()
        pendingVoiceScheduleCardsHandoff = filtered.takeIf { it.isNotEmpty() }
    }

    /**
     * 取消当前流式请求，推进 streamGeneration 使进行中的 collect block 自行退出，
     * 并把 UI 上仍在 streaming 的气泡收尾（空白占位气泡直接移除）。
     */
    fun abortStream() {
        // Both counters advance before the cancel, so work started under the old values can
        // already tell it is stale.
        streamGeneration += 1L
        locationFlowGeneration += 1L
        streamCtrl.cancel()
        suppressStreamTextForScheduleQuery = false
        pendingSendResources = emptyList()
        clearPendingLocationState()
        stopAssistantTts(reason = "abort_stream")
        _uiState.update {
            it.copy(
                streaming = false,
                autoResponding = false,
                messages = finishCancelledStreamingBubbles(it.messages)
            )
        }
        // Logged after the update, so the line reports the state the abort left behind.
        Timber.tag("AssistantChatVM").i(
            "abortStream diag gen=$streamGeneration uiStreaming=${_uiState.value.streaming} " +
                "awaitingLocation=${_uiState.value.awaitingLocation} " +
                "streamCtrlActive=${streamCtrl.isStreaming} ${diagStreamingBubblesSummary()}"
        )
    }

    /**
     * 等待 streamCtrl 结束流式（最多 timeoutMs），之后再静置 settleMs。
     */
    suspend fun awaitStreamIdle(
        timeoutMs: Long = 2_000L,
        settleMs: Long = 100L
    ) {
        // Polls every 16 ms. A timeout yields null, mapped to false, and is only logged, so the
        // method still returns normally.
        val streamIdle = withTimeoutOrNull(timeoutMs) {
            while (streamCtrl.isStreaming) {
                delay(16L)
            }
            true
        } ?: false
        if (!streamIdle) {
            Timber.tag("AssistantChatVM").w(
                "awaitStreamIdle timeoutMs=$timeoutMs stillActive=${streamCtrl.isStreaming}"
            )
        }
        // The settle delay runs even after a timeout.
        if (settleMs > 0L) {
            delay(settleMs)
        }
    }

    suspend fun abortStreamAndAwaitIdle(
        timeoutMs: Long = 2_000L,
        settleMs: Long = 100L
    ) {
        abortStream()
        awaitStreamIdle(timeoutMs = timeoutMs, settleMs = settleMs)
    }

    private fun finishCancelledStreamingBubbles(
        messages: List<ChatBubbleUi>
    ): List<ChatBubbleUi> {
        // Returns the same list instance when no bubble is streaming.
        if (messages.none { it.isStreaming }) return messages
        return messages.mapNotNull { bubble ->
            if (!bubble.isStreaming) {
                return@mapNotNull bubble
            }
            // A bubble carrying any schedule card is kept even with blank text, so a cancelled
            // reply keeps its card.
            val hasStructuredContent = bubble.scheduleQuery != null ||
                bubble.scheduleCreate != null ||
                bubble.scheduleMutation != null
            if (bubble.content.isBlank() && !hasStructuredContent) {
                Timber.tag("AssistantChatVM").i(
                    "abortStream remove thinking placeholder key=${bubble.stableKey}"
                )
                null
            } else {
                bubble.copy(isStreaming = false)
            }
        }
    }

    // ── 流诊断：只读摘要 ───────────────────────────────────────────────────
    fun diagStreamingBubblesSummary(): String {
        val msgs = _uiState.value.messages
        val streaming = msgs.filter { it.isStreaming }
        // The role is compared ignoring case; a length of -1 in the summary means there is no
        // assistant bubble.
        val lastAssistant = msgs.lastOrNull { it.role.equals("assistant", true) }
        return "msgs=${msgs.size} " +
            "streamingCount=${streaming.size} " +
            "streamingKeys=[${streaming.joinToString(",") { "${it.stableKey}:len=${it.content.length}:blank=${it.content.isBlank()}" }}] " +
            "lastAssistant={key=${lastAssistant?.stableKey},len=${lastAssistant?.content?.length ?: -1}," +
            "isStreaming=${lastAssistant?.isStreaming},hasCreate=${lastAssistant?.scheduleCreate != null},hasQuery=${lastAssistant?.scheduleQuery != null}}"
    }

    /*
     * Holds the assistant chat screen's state in a StateFlow and sends one-shot effects through a
     * SharedFlow, with private fields for session counters and pending location requests. A location
     * permission result starts continueAutoLocationFlow in viewModelScope. clearMessagesForNewChat
     * calls abortStream first, then resets the session flags, pending resources, the anchor and the
     * pagination, and finally replaces the visible state with an empty chat.
     */
    // ─── Auto-location flow ───────────────────────────────────────────────

    fun onLocationPermissionResult(granted: Boolean) {
        Timber.tag("AssistantChatVM").i("location auto-flow permission result granted=$granted")
        viewModelScope.launch {
            // The permission result is passed as permissionJustResolved, so a denial passes false.
            continueAutoLocationFlow(permissionJustResolved = granted)
        }
    }

    private fun clearPendingLocationState() {
        pendingLocationRequestId = null
        pendingLocationContextId = null
        pendingLocationAssistantKey = null
        locationRequiredPromptText = null
        locationPromptTtsActive = false
    }

    private fun locationDeclarationPair(): Pair<Int, String?> {
        // The first element is always 1, and the second is whatever the store returns for the id,
        // which may be null.
        val skill = 1
        return skill to AssistantLocationContextStore.locationContextId(appCtx)
    }

    /**
     * Resets the chat to a blank new session. Unless [silent], returns false and shows a
     * toast when the chat is already empty.
     */
    fun clearMessagesForNewChat(silent: Boolean = false): Boolean {
        // Only a non-silent call on an empty chat stops here. With silent set to true, the full
        // reset runs even when the chat is empty.
        if (!silent && _uiState.value.messages.isEmpty()) {
            // emit is a suspend function, so it runs in a launched coroutine. The extra buffer
            // lets up to eight effects queue while collectors are busy.
            viewModelScope.launch {
                _effects.emit(
                    AssistantChatEffect.ToastRes(R.string.ai_chat_already_in_new_chat),
                )
            }
            return false
        }
        abortStream()
        preferBlankNewSession = true
        pendingAutoResumeLatestHistory = false
        pendingAnchorMessageId = null
        latestOpenGeneration += 1
        resumeWithoutCreate = false
        userAskOrdinalInSession = 0
        receivedQueryScheduleThisStream = false
        setConversationResources(emptyList())
        pendingSendResources = emptyList()
        resetOlderHistoryPagination()

        // Clears the selections held in the shared demo scope as well as this ViewModel's own
        // lists.
        RealtimeVoiceDemoScope.clearSelectedResources()
        // update copies the state atomically, and any field not listed keeps its value.
        _uiState.update {
            it.copy(
                inputText = "",
                inputMode = "text",
                sessionId = "",
                voicePreRecordHintRes = null,
                entrySource = "ai_chat",
                messages = emptyList(),
                isLoadingSessions = false,
                errorMessage = null,
                contextReferences = emptyList(),
                scrollToMessageId = null,
            )
        }

        return true
    }

    fun consumeScrollToMessage() {
        // Clearing the id after the UI has scrolled stops the same scroll from happening again.
        _uiState.update { it.copy(scrollToMessageId = null) }
    }

    /*
     * Keeps the assistant chat's session state and creates a backend chat session when one is first
     * needed. ensureSession reads the session id from the shared UI state flow. If the id is empty, it
     * asks the repository to create a session on the IO dispatcher, passing any resources picked in
     * RealtimeVoiceDemoScope. On success it merges the resulting resources into the conversation list,
     * clears the pending picks, and writes the new id, chat type and business id back into the UI
     * state. Failures surface as toast effects, and the lateinit flows and resource list must be
     * assigned before ensureSession runs.
     */
    /**
     * 返回当前会话 id；为空时创建新会话，失败时返回 null。
     */
    suspend fun ensureSession(): String? {
        // Trimming means a whitespace-only id counts as missing, so a new session is created.
        val existing = _uiState.value.sessionId.trim()
        if (existing.isNotEmpty()) return existing
        if (resumeWithoutCreate) {
            return null.also {
                Timber.tag("AssistantChatVM").w("ensureSession blocked: resumeWithoutCreate but empty sessionId")
            }
        }
        // Marks a creation in flight; the finally block clears it on success, early return or
        // exception.
        _uiState.update {
            it.copy(
                pendingBackgroundSession = true,
            )
        }
        try {
            val selectedRefs = RealtimeVoiceDemoScope.selectedResources.map { it.toSubmitRef() }
                .takeIf { it.isNotEmpty() }
            // Any picked resources force chat type "text"; otherwise a blank stored type also
            // falls back to "text".
            val ct = if (selectedRefs != null) {
                "text"
            } else {
                _uiState.value.chatType.takeIf { it.isNotBlank() } ?: "text"
            }
            // 携带 selectedResources 时强制 businessId 为空
            val bizId =
                if (selectedRefs != null) {
                    null
                } else {
                    // Non-positive ids are sent as null, so a stored businessId of 0 yields bizId
                    // null.
                    _uiState.value.businessId?.takeIf { it > 0L }
                }
            Timber.tag("AssistantChatVM")
                .i("ensureSession create chatType=$ct businessId=$bizId selectedResources=${selectedRefs?.size ?: 0}")
            val resp = withContext(Dispatchers.IO) {
                repository.createSession(
                    ct,
                    bizId,
                    selectedRefs,
                )
            }
            // This code shows the selected-resources limit toast and leaves the state without a
            // session id.
            if (resp.code == 501) {
                _effects.emit(
                    AssistantChatEffect.ToastRes(R.string.assistant_selected_resources_max)
                )
                return null
            }
            // An id is accepted only with code 200, so a 200 reply with a blank id still takes the
            // failure path below.
            val sessionId =
                resp.data?.sessionId?.trim()?.takeIf { resp.code == 200 }.orEmpty()
            if (sessionId.isEmpty()) {
                val msg = resp.message.takeIf { it.isNotBlank() }
                    ?: appCtx.getString(R.string.error_network_error)
                showToast(msg)
                return null
            }
            // Prefers the resources echoed by the server; if it returns none, the locally picked
            // refs are used.
            val resolved =
                resp.data?.selectedResources?.map { it.toSubmitRef() }?.takeIf { it.isNotEmpty() }
                    ?: selectedRefs.orEmpty()
            if (resolved.isNotEmpty()) {
                setConversationResources(
                    mergeSelectedResources(conversationResources, resolved),
                )
                // Picks are consumed once attached, so the next creation does not resend them.
                RealtimeVoiceDemoScope.clearSelectedResources()
                resp.data?.selectedResources?.let {
                    AssistantVoiceResourceCache.rememberSelectedResourceTitles(it)
                }
            }
            _uiState.update {
                it.copy(
                    sessionId = sessionId,
                    chatType = ct,
                    businessId = bizId,
                    pageMode = "ai_chat",
                )
            }
            return sessionId
        } catch (e: Exception) {
            Timber.tag("AssistantChatVM").e(e, "createSession failed: ${e.message}")
            _effects.emit(AssistantChatEffect.ToastRes(R.string.error_network_error))
            return null
        } finally {
            _uiState.update { it.copy(pendingBackgroundSession = false) }
        }
    }

    /*
     * Sends or edits chat messages to an assistant and starts a streamed reply for each. Both entry
     * points follow the same order: refuse while the realtime voice channel is busy, call abortStream
     * and capture streamGeneration, reset the per-stream flags and bump the ask ordinal, prepare
     * auto-TTS for the new assistant bubble, add optimistic bubbles, obtain a session id, then hand
     * everything to performStream. If no session can be had, the optimistic bubbles are taken back
     * out. Busy refusals surface through the one-shot _effects flow as a toast and through the
     * composer-suppression flag in _uiState.
     */
    fun submitSend(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        if (isVoiceChannelBusy()) {
            viewModelScope.launch {
                _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_chat_channel_busy))
            }
            // This runs at once, not inside the coroutine, so the composer flag is set before the
            // toast is emitted.
            _uiState.update { it.copy(suppressComposerForChannelConflict = true) }
            return
        }
        viewModelScope.launch {
            abortStream()
            // Captured only after abortStream, so the value belongs to the new stream rather than
            // the aborted one.
            val myGeneration = streamGeneration
            suppressStreamTextForScheduleQuery = false
            receivedQueryScheduleThisStream = false
            userAskOrdinalInSession += 1
            val askOrdinal = userAskOrdinalInSession
            // Both keys come from the same millisecond clock; the distinct prefixes keep the user
            // key and assistant key apart.
            val userKey = "local_user_${System.currentTimeMillis()}"
            val assistantKey = "local_assistant_${System.currentTimeMillis()}"
            val userBubble = ChatBubbleUi(userKey, "user", trimmed, null, isStreaming = false)
            val assistantBubble = ChatBubbleUi(assistantKey, "assistant", "", null, isStreaming = true)
            // TTS state is keyed to the assistant bubble and prepared before the bubble appears,
            // so streamed text has a buffer ready.
            resetStreamTtsBuffer(assistantKey)
            autoStreamTtsClient.beginTurn()
            maybePreconnectAutoTts()
            _uiState.update {
                it.copy(
                    messages = it.messages + userBubble + assistantBubble,
                    streaming = true,
                    pendingEditUserMessageId = null,
                    suppressComposerForChannelConflict = false,
                )
            }
            val sessionId = ensureSession()
            // Only the two bubbles added above are removed by key; earlier messages stay as they
            // were.
            if (sessionId == null) {
                // No session: drop the optimistic bubbles again.
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.filter { it.stableKey != userKey && it.stableKey != assistantKey },
                        streaming = false,
                    )
                }
                return@launch
            }
            performStream(sessionId, trimmed, assistantKey, askOrdinal, myGeneration)
        }
    }

    /** Replaces the given user message and everything after it with the new text and a fresh reply. */
    fun submitEditUserMessage(userMessageId: Long, newText: String) {
        val trimmed = newText.trim()
        if (trimmed.isEmpty()) return
        if (isVoiceChannelBusy()) {
            viewModelScope.launch {
                _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_chat_channel_busy))
            }
            _uiState.update { it.copy(suppressComposerForChannelConflict = true) }
            return
        }
        val state = _uiState.value
        // Example: for messages [user id 5, reply, user id 7, reply], editing id 7 gives index 2,
        // and the prefix [user id 5, reply] is followed by the new user bubble and a fresh
        // streaming bubble.
        val index = state.messages.indexOfFirst {
            it.role.equals("user", ignoreCase = true) && it.messageId == userMessageId
        }
        if (index < 0) {
            showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
            return
        }
        // Taken before the coroutine runs, so a rollback restores the list exactly as it was when
        // the edit was requested.
        val rollbackSnapshot = state.messages
        val prefix = state.messages.take(index)
        viewModelScope.launch {
            abortStream()
            val myGeneration = streamGeneration
            suppressStreamTextForScheduleQuery = false
            receivedQueryScheduleThisStream = false
            userAskOrdinalInSession += 1
            val askOrdinal = userAskOrdinalInSession
            val userKey = "u_edit_${System.nanoTime()}"
            val assistantKey = "a_edit_${System.nanoTime()}"
            resetStreamTtsBuffer(assistantKey)
            autoStreamTtsClient.beginTurn()
            maybePreconnectAutoTts()
            _uiState.update {
                it.copy(
                    messages = prefix +
                        ChatBubbleUi(userKey, "user", trimmed, userMessageId, isStreaming = false) +
                        ChatBubbleUi(assistantKey, "assistant", "", null, isStreaming = true),
                    streaming = true,
                    pendingEditUserMessageId = null,
                    suppressComposerForChannelConflict = false,
                )
            }
            // Reuses the current session id and calls ensureSession only when that id is blank; a
            // null result becomes empty and triggers the rollback below.
            val sessionId = _uiState.value.sessionId.trim().ifEmpty { ensureSession().orEmpty() }
            if (sessionId.isEmpty()) {
                rollbackAssistantStreamUi(rollbackSnapshot)
                return@launch
            }
            performStream(sessionId, trimmed, assistantKey, askOrdinal, myGeneration, userMessageId)
        }
    }

    /**
     * The channel counts as busy if either the manager state is not IDLE or the session phase is
     * anything but Idle or Ended.
     */
    fun isVoiceChannelBusy(): Boolean {
        val manager = RealtimeVoiceSessionManager.getInstance(appCtx)
        if (manager.state.value != AIConvState.IDLE) return true
        return when (manager.uiState.value.phase) {
            VoiceSessionPhase.Idle, VoiceSessionPhase.Ended -> false
            else -> true
        }
    }

    /*
     * Runs the assistant chat's text streams: sending a message with newly selected resources, and
     * regenerating an existing assistant reply. Both paths build a request from the current UI state
     * and pass it to `streamCtrl`. They register the same three callbacks, keyed by the assistant
     * bubble key, the ask ordinal and the captured stream generation. Regeneration first truncates the
     * message list and adds an empty streaming bubble. It then resolves a server message id
     * asynchronously. It either restarts the stream by id, resends the prior user text, or rolls the
     * list back to the snapshot it took.
     */
    /**
     * Sends only the resources not yet in the conversation. When branching from a message it sends
     * none, and the request carries no selected resources.
     */
    private fun performStream(
        sid: String,
        msg: String,
        assistantKey: String,
        userAskOrdinalCaptured: Int,
        myGeneration: Long,
        branchFromMessageIdParam: Long? = null,
    ) {
        val state = _uiState.value
        // Counted only for the diagnostic log line below.
        val existingQueryCards = state.messages.count { it.scheduleQuery != null }
        Timber.tag("AssistantChatVM").i(
            "schedule_query_diag ask#$userAskOrdinalCaptured stream_start session=$sid " +
                "existingQueryCards=$existingQueryCards branchFrom=$branchFromMessageIdParam msgPreview=${msg.take(48)}",
        )
        val chat = state.chatType
        // Non-positive ids become null, e.g. 0 → null, 12 → 12.
        val biz = state.businessId?.takeIf { it > 0 }
        val delta =
            if (branchFromMessageIdParam != null) {
                emptyList()
            } else {
                diffSelectedResources(RealtimeVoiceDemoScope.selectedResources, conversationResources)
            }
        // The union is only used for the limit check; `conversationResources` is not changed here.
        // Example: 4 existing plus 2 new gives 6, which is over 5, so nothing is sent.
        val unionAfterSend = mergeSelectedResources(conversationResources, delta)
        // At most 5 selected resources per conversation
        if (unionAfterSend.size > 5) {
            // On rejection the pending snapshot is cleared and streaming is marked off. No request
            // is started.
            pendingSendResources = emptyList()
            // `emit` is a suspending call, so it is launched in a coroutine instead of being
            // called from this non-suspending function.
            viewModelScope.launch { _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_selected_resources_max)) }
            _uiState.update {
                val idx = it.messages.indexOfLast { m -> m.stableKey == assistantKey }
                // Only a plain send adds its own user bubble right before the placeholder.
                val dropUser = assistantKey.startsWith("local_assistant_") && idx > 0 &&
                    it.messages[idx - 1].stableKey.startsWith("local_user_")
                it.copy(
                    messages = it.messages.filterIndexed { i, _ -> i != idx && !(dropUser && i == idx - 1) },
                    streaming = false,
                )
            }
            return
        }
        // Holds only the delta, not the merged union.
        pendingSendResources = delta
        Timber.tag("AssistantChatVM").i(
            "performStream chatType=$chat businessId=$biz session=$sid branchFrom=$branchFromMessageIdParam deltaResources=${delta.size}",
        )
        val loc = locationDeclarationPair()
        val clientTag = appClientLocaleTag(appCtx)
        streamCtrl.start(
            scope = viewModelScope,
            service = ApiProvider.service,
            body = StreamChatReq(
                sessionId = sid,
                message = msg,
                chatType = chat,
                id = biz,
                branchFromMessageId = branchFromMessageIdParam,
                clientLocale = clientTag,
                selectedResources = delta.takeIf { it.isNotEmpty() },
                clientLocationVersion = loc.first,
                locationContextId = loc.second,
            ),
            onEvent = { ev -> handleAssistantStreamEvent(ev, assistantKey, userAskOrdinalCaptured) },
            onError = { e -> handleAssistantStreamError(e) },
            onFinally = { handleAssistantStreamFinally(assistantKey, userAskOrdinalCaptured, myGeneration) },
        )
    }

    /**
     * Ignored while a stream is running. If the voice channel is busy, it shows a toast and sets
     * the busy notice instead of regenerating.
     */
    fun requestRegenerateAssistant(stableKey: String) {
        if (isStreaming()) return
        if (isVoiceChannelBusy()) {
            viewModelScope.launch {
                _effects.emit(AssistantChatEffect.ToastRes(R.string.assistant_chat_channel_busy))
            }
            _uiState.update { it.copy(channelBusy = true) }
            return
        }
        val st = _uiState.value
        val idx = st.messages.indexOfFirst { it.stableKey == stableKey }
        if (idx < 0) return
        val msg = st.messages[idx]
        if (!msg.role.equals("assistant", ignoreCase = true)) return
        // Schedule query, create or mutation cards cannot be regenerated.
        if (msg.scheduleQuery != null || msg.scheduleCreate != null || msg.scheduleMutation != null) return
        // Returns early when the message has no ordinal among the conversation's assistant
        // replies. The ordinal is logged and used as the request's ask ordinal hint.
        val ordinal = assistantOrdinalInConversation(st.messages, stableKey) ?: return
        AssistantAnalytics.logConversation(
            appCtx,
            "regenerate",
            ext = mapOf("message_index" to ordinal.toString()),
        )
        // Both `truncated` and `prefix` hold the messages before the target bubble; `truncated` is
        // the view used to find the user message recorded in the hints.
        val truncated = st.messages.subList(0, idx)
        val priorUser = truncated.lastOrNull { it.role.equals("user", ignoreCase = true) }
        val prefix = st.messages.take(idx)
        // Uses a nanoTime suffix so the key differs from the original bubble's key and from
        // earlier regenerations.
        val assistantKey = "a_reg_${System.nanoTime()}"
        val hints = RegenerateRequestHints(
            prefix = prefix,
            assistantOrdinal = ordinal,
            hintMessageId = msg.messageId,
            hintContent = msg.content,
            hintStableKey = msg.stableKey,
            precedingUserMessageId = priorUser?.messageId,
        )
        // The running stream is aborted before the generation is read and the schedule flags are
        // reset, so the new stream starts from fresh per-stream state.
        abortStream()
        val g = streamGeneration
        suppressStreamTextForScheduleQuery = false
        receivedQueryScheduleThisStream = false
        val askOrdinal = ++userAskOrdinalInSession
        resetStreamTtsBuffer(assistantKey)
        autoStreamTtsClient.beginTurn()
        maybePreconnectAutoTts()
        // Optimistic UI: everything after the target is dropped, and the replacement bubble keeps
        // the old messageId while its content is empty.
        _uiState.update {
            it.copy(
                messages = prefix + ChatBubbleUi(
                    stableKey = assistantKey,
                    role = "assistant",
                    content = "",
                    messageId = msg.messageId,
                    isStreaming = true,
                ),
                streaming = true,
                pendingStreamAssistantKey = null,
                channelBusy = false,
            )
        }
        viewModelScope.launch {
            val sid = _uiState.value.sessionId.trim()
            if (sid.isEmpty()) {
                // Restores the full pre-truncation snapshot `st.messages`, including the original
                // assistant reply.
                rollbackAssistantStreamUi(st.messages)
                return@launch
            }
            val resolvedMid = resolveAssistantMessageIdForRegenerate(sid, hints)
            val priorUserForPerform = prefix.lastOrNull { it.role.equals("user", ignoreCase = true) }
            // Only a positive resolved id triggers a server-side restart; null or 0 falls through
            // to the fallback below.
            if (resolvedMid != null && resolvedMid > 0L) {
                launchRegenerateStream(
                    sid = sid,
                    assistantMessageId = resolvedMid,
                    currentUserMessageId = priorUserForPerform?.messageId,
                    assistantKey = assistantKey,
                    userAskOrdinalCaptured = askOrdinal,
                    myGeneration = g,
                )
            } else {
                // Fallback example: if neither the assistant nor the prior user message has an id
                // and the user text is "hi", a fresh stream sends "hi". If the text is empty or an
                // id exists, the list is rolled back and the missing-id toast is shown.
                val peek = priorUserForPerform?.content?.trim().orEmpty()
                val hasIds =
                    msg.messageId != null ||
                        priorUserForPerform?.messageId != null
                // Without any server message id, resend the previous user text as a fresh stream
                if (peek.isNotEmpty() && !hasIds) {
                    performStream(sid, peek, assistantKey, askOrdinal, g)
                } else {
                    rollbackAssistantStreamUi(st.messages)
                    showToast(appCtx.getString(R.string.ai_chat_message_id_missing))
                }
            }
        }
    }

    /**
     * The restart request carries message ids and location fields but no message text, selected
     * resources or client locale tag, unlike `performStream`.
     */
    private fun launchRegenerateStream(
        sid: String,
        assistantMessageId: Long,
        currentUserMessageId: Long?,
        assistantKey: String,
        userAskOrdinalCaptured: Int,
        myGeneration: Long,
    ) {
        val s = _uiState.value
        val chat = s.chatType
        // Same rule as in `performStream`: a non-positive businessId is sent as null.
        val biz = s.businessId?.takeIf { it > 0 }
        Timber.tag("AssistantChatVM").i(
            "launchRegenerateStream chatType=$chat businessId=$biz session=$sid " +
                "assistantMessageId=$assistantMessageId currentUserMessageId=$currentUserMessageId",
        )
        val loc = locationDeclarationPair()
        streamCtrl.startRegenerate(
            scope = viewModelScope,
            service = ApiProvider.service,
            body = RestartStreamChatReq(
                sessionId = sid,
                chatType = chat,
                assistantMessageId = assistantMessageId,
                currentUserMessageId = currentUserMessageId,
                id = biz,
                clientLocationVersion = loc.first,
                locationContextId = loc.second,
            ),
            onEvent = { ev -> handleAssistantStreamEvent(ev, assistantKey, userAskOrdinalCaptured) },
            onError = { e -> handleAssistantStreamError(e) },
            onFinally = { handleAssistantStreamFinally(assistantKey, userAskOrdinalCaptured, myGeneration) },
        )
    }

    /*
     * Turns a streamed assistant reply into UI state and automatic speech. Each stream event patches
     * the bubble whose stable key matches the reply, inside an immutable state held in a
     * MutableStateFlow. Text is also collected into a separate buffer for auto TTS. Meta events bring
     * server message ids and language hints; these stamp the bubbles and configure the TTS client.
     * Every id learned is stored in AiChatMessageIdCache by session, role and content. To regenerate a
     * reply, the assistant message id is taken from the hints, then from the cache, then from a full
     * reload of the session's messages. Rollback restores a saved bubble list and stops playback.
     */
    /**
     * Tries three sources in order: a positive hint id, the cached id for the hinted assistant
     * content, then a reload of the session. If none gives an id, it returns
     * precedingUserMessageId, which may itself be null.
     */
    private suspend fun resolveAssistantMessageIdForRegenerate(
        sid: String,
        h: RegenerateRequestHints,
    ): Long? {
        // Zero or negative hint ids are treated as absent.
        h.hintMessageId?.takeIf { it > 0L }?.let { return it }
        AiChatMessageIdCache.lookup(appCtx, sid, "assistant", h.hintContent)?.let { return it }
        // The reload runs on the IO dispatcher, and runCatching turns any exception into null. A
        // network failure therefore falls back to precedingUserMessageId.
        val reloadList = withContext(Dispatchers.IO) {
            runCatching { repository.getAllMessageList(sid) }.getOrNull()
        } ?: return h.precedingUserMessageId
        // A response code other than 200, or missing data, takes the same fallback.
        if (reloadList.code != 200 || reloadList.data == null) return h.precedingUserMessageId
        // Bubbles are rebuilt with the same stableKey scheme as the live list. For example, id 42
        // becomes "msg_42", and a message at index 3 with no id and role assistant becomes
        // "api_3_assistant".
        val mapped = normalizeApiMessagesForDisplay(reloadList.data!!.content).mapIndexed { i, m ->
            val mid = m.id?.takeIf { it > 0L }
            ChatBubbleUi(
                stableKey = mid?.let { "msg_$it" } ?: "api_${i}_${m.role}",
                role = m.role,
                content = m.content,
                messageId = mid,
            )
        }
        // The old bubble is rebuilt from the hints so the matcher has something to compare
        // against. If the matched bubble has no id, the preceding user id is returned.
        return findAssistantBubbleAfterReload(
            messages = mapped,
            hintStableKey = h.hintStableKey,
            hintMessageId = h.hintMessageId,
            hintContent = h.hintContent,
            assistantOrdinal = h.assistantOrdinal,
            precedingUserMessageId = h.precedingUserMessageId,
            fallback = ChatBubbleUi(h.hintStableKey, "assistant", h.hintContent, h.hintMessageId),
        ).messageId ?: h.precedingUserMessageId
    }

    /**
     * The TTS buffer is reset and playback stopped before the snapshot is restored, so no
     * rolled-back text is spoken.
     */
    private fun rollbackAssistantStreamUi(snapshot: List<ChatBubbleUi>) {
        resetStreamTtsBuffer(null)
        stopAssistantTts("regenerate_rollback")
        _uiState.update {
            it.copy(
                streaming = false,
                streamCancelBusy = false,
                messages = snapshot,
            )
        }
    }

    /**
     * askNumber is only forwarded to client actions; the location events get the bubble key
     * instead.
     */
    internal fun handleAssistantStreamEvent(
        ev: AiChatStreamEvent,
        assistantMsgId: String,
        askNumber: Int,
    ) {
        when (ev) {
            is AiChatStreamEvent.TextDelta -> {
                // Text deltas are dropped entirely while a schedule-query reply is being suppressed.
                if (!suppressStreamTextForScheduleQuery) {
                    // Text is buffered before the flush, so the flush can see the new delta.
                    streamTtsRaw.append(ev.text)
                    flushStreamTextToAutoTts()
                    _uiState.update { st ->
                        val list = st.messages.toMutableList()
                        // indexOfLast picks the newest bubble if a key repeats. If no bubble
                        // matches, the state is copied unchanged.
                        val idx = list.indexOfLast { it.stableKey == assistantMsgId }
                        if (idx >= 0) {
                            val old = list[idx]
                            val next = old.copy(content = old.content + ev.text)
                            // Once the bubble has a server id, that id is stored against the
                            // bubble's whole content after every delta, so the cache always keys
                            // on the latest text.
                            next.messageId?.let { mid ->
                                AiChatMessageIdCache.remember(
                                    appCtx,
                                    st.sessionId,
                                    next.role,
                                    next.content,
                                    mid,
                                )
                            }
                            list[idx] = next
                        }
                        st.copy(messages = list)
                    }
                }
            }
            is AiChatStreamEvent.Meta -> {
                val assistantMessageId = ev.assistantMessageId
                val contentLanguageCode = ev.contentLanguageCode?.takeIf { it.isNotBlank() }
                val userMessageId = ev.userMessageId
                val languageLocked = ev.languageLocked
                val languageProvisional = ev.languageProvisional
                val ttsLanguageCode = ev.ttsLanguageCode?.takeIf { it.isNotBlank() }
                val ttsLocaleRequired = ev.ttsLocaleRequired
                val ttsErrorCode = ev.ttsErrorCode?.takeIf { it.isNotBlank() }
                // The regional protocol needs both ttsLanguageCode and ttsLocaleRequired; having
                // only one of them is treated as partial.
                val ttsLangPresent = !ttsLanguageCode.isNullOrBlank()
                val ttsLocalePresent = ttsLocaleRequired != null
                Timber.tag("AssistantBubbleDiag").i(
                    "source=stream_meta USED={assistantMessageId=$assistantMessageId,contentLanguageCode=${ev.contentLanguageCode},ttsLanguageCode=${ev.ttsLanguageCode},ttsLocaleRequired=${ev.ttsLocaleRequired},ttsErrorCode=${ev.ttsErrorCode}} UNUSED={userMessageId=$userMessageId,languageLocked=$languageLocked,languageProvisional=$languageProvisional}",
                )
                // Checks run in this order: any TTS error code stops stream TTS first. Next, xor
                // catches meta that carries only one of the two regional fields. Last, a content
                // language arriving alone after regional meta has already been seen counts as a
                // protocol mix.
                if (!ttsErrorCode.isNullOrBlank()) {
                    stopStreamTtsForProtocol("tts_error:$ttsErrorCode")
                } else {
                    if (ttsLangPresent xor ttsLocalePresent) {
                        stopStreamTtsForProtocol("tts_meta_partial")
                    } else if (streamTtsSawRegionalProtocol && !contentLanguageCode.isNullOrBlank() && !ttsLangPresent && !ttsLocalePresent) {
                        stopStreamTtsForProtocol("tts_meta_protocol_mix")
                    } else if (!streamTtsStoppedForProtocol) {
                        if (ttsLangPresent && ttsLocalePresent) {
                            streamTtsSawRegionalProtocol = true
                            val prev = streamTtsLang?.takeIf { it.isNotBlank() }
                            val incoming = ttsLanguageCode
                            // changed is only logged. For example, prev "en" and incoming "EN" do
                            // not count as a switch.
                            val changed = prev != null &&
                                    incoming?.equals(prev, ignoreCase = true) == false
                            streamTtsLang = ttsLanguageCode
                            streamTtsRequireLocaleMatch = ttsLocaleRequired == true
                            autoStreamTtsClient.onContentLanguageCode(
                                ttsLanguageCode,
                                streamTtsRequireLocaleMatch,
                            )
                            ensureStreamPcmCaptureStarted()
                            // Marks TTS as preparing only if text already arrived before the
                            // language was known.
                            if (streamTtsRaw.isNotEmpty()) markTtsPreparingIfNeeded()
                            Timber.tag("AssistantChatVM").i(
                                "tts_meta regional lang=$incoming required=${ttsLocaleRequired == true} prev=$prev switched=$changed",
                            )
                        } else if (!ttsLangPresent && !ttsLocalePresent && !contentLanguageCode.isNullOrBlank()) {
                            // Legacy path: only contentLanguageCode is present, so locale matching
                            // is turned off.
                            val prev = streamTtsLang?.takeIf { it.isNotBlank() }
                            val incoming = contentLanguageCode
                            val changed = prev != null && incoming.equals(prev, ignoreCase = true).not()
                            streamTtsLang = incoming
                            streamTtsRequireLocaleMatch = false
                            autoStreamTtsClient.onContentLanguageCode(incoming, false)
                            ensureStreamPcmCaptureStarted()
                            if (streamTtsRaw.isNotEmpty()) markTtsPreparingIfNeeded()
                            Timber.tag("AssistantChatVM").i(
                                "tts_meta legacy contentLang=$incoming prev=$prev switched=$changed",
                            )
                        }
                    }
                }
                // The bubble is updated whatever happened with TTS. Null fields in the event keep
                // the bubble's previous values.
                _uiState.update { st ->
                    val list = st.messages.toMutableList()
                    val idx = list.indexOfLast { it.stableKey == assistantMsgId }
                    if (idx >= 0) {
                        val old = list[idx]
                        val next = old.copy(
                            messageId = assistantMessageId ?: old.messageId,
                            contentLanguageCode = contentLanguageCode ?: old.contentLanguageCode,
                            ttsLanguageCode = ttsLanguageCode ?: old.ttsLanguageCode,
                        )
                        next.messageId?.let { mid ->
                            AiChatMessageIdCache.remember(appCtx, st.sessionId, next.role, next.content, mid)
                        }
                        list[idx] = next
                    }
                    // The server's user id is given to the newest user bubble that has no id yet,
                    // and is cached against that bubble's content.
                    if (userMessageId != null) {
                        val uIdx = list.indexOfLast {
                            it.role.equals("user", ignoreCase = true) && it.messageId == null
                        }
                        if (uIdx >= 0) {
                            val u = list[uIdx].copy(messageId = userMessageId)
                            AiChatMessageIdCache.remember(appCtx, st.sessionId, u.role, u.content, userMessageId)
                            list[uIdx] = u
                        }
                    }
                    st.copy(messages = list)
                }
                // Flushes again after the language setup, so text already buffered can now reach
                // TTS.
                flushStreamTextToAutoTts()
                // The PCM capture is rebound only when this event carried an assistant message id.
                if (ev.assistantMessageId != null) {
                    rebindStreamPcmCaptureIfNeeded()
                }
            }
            is AiChatStreamEvent.Suggestions,
            is AiChatStreamEvent.StreamDone,
            -> Unit
            is AiChatStreamEvent.ClientAction -> applyClientAction(ev, askNumber)
            is AiChatStreamEvent.LocationRequired -> handleLocationRequired(ev, assistantMsgId)
            is AiChatStreamEvent.LocationSnapshot -> handleLocationSnapshot(ev, assistantMsgId)
        }
    }

    /*
     * Turns a location-required event from the chat stream into UI state, optional spoken audio and an
     * automatic permission-then-locate pass. handleLocationRequired stores the pending request id,
     * context id and assistant key in fields, puts the prompt into the matching assistant bubble, may
     * speak it, and then launches beginAutoLocationFlow. continueAutoLocationFlow reads those stored
     * fields back, so it does nothing unless a location-required event has been handled first.
     * locationFlowGeneration is shared by all of these steps and lets a slow resolution see that a
     * newer request has replaced it.
     */
    /**
     * Assistant chat ViewModel. Among other things it handles the location-required flow:
     * prompting for location, speaking the prompt and resuming the automatic location lookup.
     */
    /* ---------------- location /Ai/chat ---------------- */

    private fun handleLocationRequired(
        ev: AiChatStreamEvent.LocationRequired,
        assistantKey: String,
    ) {
        val p = ev.payload
        val prompt = p.permissionPromptText?.trim().orEmpty()
        Timber.tag("AssistantChatVM").i(
            "📍 location_required requestId=${p.locationRequestId} promptLen=${prompt.length} key=$assistantKey",
        )
        pendingLocationRequestId = p.locationRequestId
        // A blank or missing context id in the payload falls back to the id kept by
        // AssistantLocationContextStore, so this field ends up holding whatever that store
        // returns.
        pendingLocationContextId = p.locationContextId?.takeIf { it.isNotBlank() }
            ?: AssistantLocationContextStore.locationContextId(appCtx)
        pendingLocationAssistantKey = assistantKey
        locationRequiredPromptText = prompt.takeIf { it.isNotBlank() }
        locationFlowGeneration++

        // ✅ 把这次 LLM 输出的 prompt 写进 tail assistant（Responding 气泡要有文字显示）
        _uiState.update { st ->
            val list = st.messages.toMutableList()
            // Searches from the end, so if two bubbles share the key, the newest one is updated.
            val idx = list.indexOfLast { it.stableKey == assistantKey }
            if (idx >= 0) {
                // A blank prompt keeps the bubble's existing text, but the bubble is still marked
                // as streaming.
                list[idx] = list[idx].copy(
                    content = if (prompt.isBlank()) list[idx].content else prompt,
                    isStreaming = true,
                )
            } else {
                list.add(
                    ChatBubbleUi(
                        stableKey = assistantKey,
                        role = "assistant",
                        content = prompt,
                        isStreaming = true,
                    ),
                )
            }
            // Both flags are raised together in one update, so observers never see the bubble
            // change without the location prompt state changing with it.
            st.copy(
                messages = list,
                awaitingLocation = true,
                showLocationPrompt = true,
            )
        }

        // TTS 读 prompt
        if (!AssistantLocationPermission.isAuthorizedForWhenInUse(appCtx) && prompt.isNotBlank()) {
            speakLocationPromptTts(prompt, assistantKey)
        } else {
            Timber.tag("AssistantChatVM").i("location prompt TTS skip (already authorized or blank)")
        }

        // Runs on a coroutine after the state update and TTS start, so the UI already shows the
        // prompt when resolution begins.
        viewModelScope.launch { beginAutoLocationFlow() }
    }

    private fun speakLocationPromptTts(
        prompt: String,
        assistantKey: String,
    ) {
        if (!canSpeakAssistantTts()) {
            Timber.tag("AssistantChatVM").i("location prompt TTS skip gate")
            return
        }
        // Language fallback order: the last stream language, then the saved translation target,
        // then the saved recording language, with blank values skipped. For example, null, then
        // blank, then "en" gives "en".
        val effectiveLang = streamTtsLang?.takeIf { it.isNotBlank() }
            ?: LanguagePrefs.getSavedTranslationToLanguage(appCtx)?.takeIf { it.isNotBlank() }
            ?: LanguagePrefs.getSavedRecordingLanguage(appCtx)?.takeIf { it.isNotBlank() }
        if (effectiveLang.isNullOrBlank()) {
            Timber.tag("AssistantChatVM").i("location prompt TTS skip no_lang")
            return
        }
        Timber.tag("AssistantChatVM")
            .i("location prompt TTS start len=${prompt.length} lang=$effectiveLang")
        // Any chat TTS already playing is interrupted before the prompt claims the stream key and
        // language.
        interruptChatTTS("location_prompt")
        locationPromptTtsActive = true
        streamTtsAssistantKey = assistantKey
        streamTtsLang = effectiveLang
        publishTtsKeys(preparing = assistantKey, playing = null)
        viewModelScope.launch {
            AutoStreamTtsPlayback.speakFullText(
                client = autoStreamTtsClient,
                text = prompt,
                languageCode = effectiveLang,
            )
            locationPromptTtsActive = false
        }
    }

    private fun interruptLocationPromptTtsIfNeeded() {
        // Returns without interrupting when no prompt audio is flagged and neither TTS key field
        // is set.
        if (!locationPromptTtsActive && ttsPlayingAssistantKey == null && ttsPreparingAssistantKey == null) return
        Timber.tag("AssistantChatVM").i("location prompt TTS interrupt")
        locationPromptTtsActive = false
        interruptChatTTS("location_resolve")
    }

    private suspend fun beginAutoLocationFlow() {
        Timber.tag("AssistantChatVM").i("location auto-flow begin")
        continueAutoLocationFlow(permissionJustResolved = null)
    }

    internal suspend fun continueAutoLocationFlow(permissionJustResolved: Boolean?) {
        // If there is no pending request or assistant key, the flow stops quietly.
        val requestId = pendingLocationRequestId ?: return
        val assistantKey = pendingLocationAssistantKey ?: return
        // The generation is captured before the suspending permission call, so the check after it
        // can detect that a newer request started.
        val gen = locationFlowGeneration
        val r = AssistantLocationPermission.authorizeThenLocateIfNeeded(appCtx, permissionJustResolved)
        // A newer location request started while this one was resolving.
        if (gen != locationFlowGeneration) return
        when (r) {
            is AssistantLocationPermission.ResolveResult.NeedsPermissionPrompt -> {
                // When the screen is not interactive, the flow skips the permission dialog and
                // runs again, treating the permission as denied.
                if (!AssistantLocationPermission.isDeviceInteractiveForPermissionPrompt(appCtx)) {
                    Timber.tag("AssistantChatVM").i("location auto-flow screen_off → DENIED immediate")
                    continueAutoLocationFlow(permissionJustResolved = false)
                    return
                }
                Timber.tag("AssistantChatVM").i("location auto-flow → RequestLocationPermission")
                // Suspends until the effect is delivered to a collector of _effects.
                _effects.emit(AssistantChatEffect.RequestLocationPermission)
            }
            is AssistantLocationPermission.ResolveResult.Snapshot -> {
                val payload = r.payload
                // The captured generation is passed along with the snapshot so the next step can
                // check it again.
                postLocationUpdateAndMaybeResume(payload, requestId, assistantKey, gen)
            }
        }
    }

    /*
     * Drives the location-gated step of an assistant chat turn. It posts the device location for a
     * paused turn, then either keeps the bubble waiting or starts a resume stream whose snapshots
     * settle the bubble. Each bubble is found by stableKey and rewritten through _uiState.update,
     * which replaces the whole messages list every time. Two counters, locationFlowGeneration and
     * streamGeneration, let late network results and stream callbacks see that they are stale and do
     * nothing. Every settled path ends in applyLocationIdleBubble or failLocationBubble, and
     * completion and failure both call clearPendingLocationState.
     */
    /**
     * streamCtrl defaults to a controller built from the application and can be replaced by passing
     * another one.
     */
    internal suspend fun postLocationUpdateAndMaybeResume(
        snapshot: DeviceLocationPayload,
        requestId: String,
        assistantKey: String,
        flowGen: Long,
        forceDecline: Boolean = false
    ) {
        // Before the network call, the bubble becomes an empty streaming placeholder and
        // awaitingLocation is set, so the UI shows loading at once.
        interruptLocationPromptTtsIfNeeded()
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map { if (it.stableKey == assistantKey) it.copy(content = "", isStreaming = true) else it },
                streaming = true,
                awaitingLocation = true
            )
        }
        val sessionId = _uiState.value.sessionId.trim()
        // A blank session id cannot be posted, so the bubble fails right away.
        if (sessionId.isEmpty()) {
            Timber.tag("AssistantChatVM").w("location resolve → update skipped empty session")
            failLocationBubble(assistantKey, appCtx.getString(R.string.common_operation_failed), "update_skipped_empty_session")
            return
        }
        val contextId = pendingLocationContextId ?: AssistantLocationContextStore.locationContextId(appCtx)
        val (payload, userDecision) = snapshot.withOptionalDecline(forceDecline)
        Timber.tag("AssistantChatVM").i("location resolve → update status=${payload.status} perm=${payload.permission} revision=${payload.revision} userDecision=$userDecision")
        // The update runs on the IO dispatcher and returns a Result, so an exception arrives as
        // err and is not thrown.
        val result = withContext(Dispatchers.IO) {
            postLocationUpdateUpdateResult(
                sessionId = sessionId,
                requestId = requestId,
                contextId = contextId,
                deviceLocation = payload,
                userDecision = userDecision
            )
        }
        // A newer location flow has started, so this result is dropped and the bubble keeps
        // whatever that flow set.
        if (flowGen != locationFlowGeneration) return

        val resp = result.getOrNull()
        val err = result.exceptionOrNull()
        if (err != null) {
            Timber.tag("AssistantChatVM").w(
                err,
                "location update failed ex=${err.javaClass.simpleName} detail=${err.httpErrorDetailForDiagnostics()}"
            )
        }
        // Only a response with code 200 counts as success; a non-200 response, a null response or
        // an exception goes to failLocationBubble.
        if (resp != null && resp.code == 200) {
            val data = resp.data
            val reason = data?.reason
            val turnStatus = data?.turnStatus
            Timber.tag("AssistantChatVM").i("location update ok reason=$reason turnStatus=$turnStatus")
            if (!shouldResumeAfterLocationUpdate(reason, turnStatus)) {
                // 更新已写入，保持等待定位状态，此处不发起 resume。
                Timber.tag("AssistantChatVM").i("location auto-flow wait (no resume) reason=$reason turn=$turnStatus")
                // The top-level message wins over data.message; if both are blank, null is passed
                // and the bubble falls back to its content or the prompt.
                val msg = resp.message?.takeIf { it.isNotBlank() } ?: data?.message?.takeIf { it.isNotBlank() }
                applyLocationIdleBubble(assistantKey, msg, persistAwaitingLocation = true)
                return
            }
            startLocationResumeStream(sessionId, requestId, contextId, assistantKey, flowGen)
            return
        }
        if (resp != null) {
            Timber.tag("AssistantChatVM").w("location update failed code=${resp.code} msg=${resp.message} data=${resp.data}")
        }
        // The failure text is chosen from the payload status, the server message and the
        // exception.
        failLocationBubble(
            assistantKey,
            appCtx.resolveLocationUpdateFailureMessage(payload.status, resp?.message, err),
            "update_failed"
        )
    }

    private fun startLocationResumeStream(
        sessionId: String,
        requestId: String,
        contextId: String,
        assistantKey: String,
        flowGen: Long
    ) {
        Timber.tag("AssistantChatVM").i("location resume start requestId=$requestId")
        // g is captured so that onFinished can tell whether a newer stream has replaced this one.
        val g = ++streamGeneration
        // The TTS buffer is reset and a new TTS turn begins before streaming, so speech follows
        // the resumed answer only.
        resetStreamTtsBuffer(assistantKey)
        autoStreamTtsClient.beginTurn()
        maybePreconnectAutoTts()
        val api = ApiProvider.service
        // onFinally launches reloadMessagesForGeneration only if this is still the newest stream,
        // the flow is unchanged and no snapshot has put the bubble back into waiting.
        streamCtrl.startLocationResume(
            scope = viewModelScope,
            service = api,
            body = LocationResumeReq(
                sessionId = sessionId,
                locationRequestId = requestId,
                locationContextId = contextId
            ),
            onEvent = { ev -> processLocationResumeFollowUpStreamEvent(ev, flowGen, assistantKey) },
            onError = { t ->
                Timber.tag("AssistantChatVM").e("location resume failed: ${t.message}", t)
                if (flowGen == locationFlowGeneration) {
                    // onFailure checks only the flow generation, not the stream generation.
                    failLocationBubble(
                        assistantKey,
                        t.message?.takeIf { it.isNotBlank() } ?: appCtx.getString(R.string.error_network_error),
                        "resume_error"
                    )
                }
            },
            onFinally = {
                if (streamGeneration != g) return@startLocationResume
                if (flowGen != locationFlowGeneration) return@startLocationResume
                if (_uiState.value.awaitingLocation) return@startLocationResume
                viewModelScope.launch { reloadMessagesForGeneration(g) }
            }
        )
    }

    internal fun handleLocationSnapshot(ev: AiChatStreamEvent.LocationSnapshot, assistantKey: String) {
        val snap = ev.payload
        // The status is trimmed and upper-cased, so " completed " matches "COMPLETED".
        val status = snap.turnStatus.trim().uppercase(Locale.ROOT)
        Timber.tag("AssistantChatVM").i(
            "location_snapshot turnStatus=$status answerLen=${snap.answerContent?.length ?: 0} key=$assistantKey"
        )
        when (status) {
            "WAITING_LOCATION" -> {
                // Non-blank answer text wins over errorMessage, and the return skips the second
                // call.
                snap.answerContent?.takeIf { it.isNotBlank() }?.let { text ->
                    applyLocationIdleBubble(assistantKey, text, persistAwaitingLocation = true)
                    return
                }
                applyLocationIdleBubble(
                    assistantKey,
                    snap.errorMessage?.takeIf { it.isNotBlank() },
                    persistAwaitingLocation = true
                )
            }
            "PROCESSING" -> {
                // PROCESSING clears the bubble back to a streaming placeholder while the server
                // still works.
                _uiState.update { state ->
                    state.copy(
                        messages = state.messages.map { if (it.stableKey == assistantKey) it.copy(content = "", isStreaming = true) else it },
                        streaming = true,
                        awaitingLocation = true
                    )
                }
            }
            "COMPLETED" -> {
                // A null answer becomes an empty string; only the first 80 characters go to the
                // log.
                val content = snap.answerContent?.trim().orEmpty()
                val preview = content.take(80)
                Timber.tag("AssistantChatVM").i(
                    "location_snapshot COMPLETED key=$assistantKey answerLen=${content.length} preview=$preview"
                )
                // awaitingLocation is set to false here, and the pending state is cleared after
                // the bubble is settled.
                applyLocationIdleBubble(assistantKey, content.takeIf { it.isNotBlank() }, persistAwaitingLocation = false)
                clearPendingLocationState()
                if (content.isNotBlank()) {
                    interruptLocationPromptTtsIfNeeded()
                    // The bubble is read back after the update, so the text that is spoken is the
                    // content just written.
                    _uiState.value.messages.findLast { it.stableKey == assistantKey }?.let { speakAssistantBubble(it) }
                }
            }
            "FAILED", "CANCELLED" -> {
                val msg = snap.errorMessage?.takeIf { it.isNotBlank() } ?: appCtx.getString(R.string.common_operation_failed)
                // The source tag comes from the status, for example "snapshot_failed" or
                // "snapshot_cancelled".
                failLocationBubble(assistantKey, msg, "snapshot_${status.lowercase(Locale.ROOT)}")
            }
            else -> {
                // An unknown status leaves the UI state unchanged.
                Timber.tag("AssistantChatVM").w("location_snapshot unknown turnStatus=$status")
            }
        }
    }

    /**
     * The bubble's text is chosen in this order: server text, then existing content, then the
     * prompt. With none of these, it stays an empty loading bubble.
     */
    private fun applyLocationIdleBubble(
        assistantKey: String,
        serverText: String? = null,
        persistAwaitingLocation: Boolean = true
    ) {
        val prompt = locationRequiredPromptText?.takeIf { it.isNotBlank() }
        val text = serverText?.takeIf { it.isNotBlank() }
        _uiState.update { state ->
            val updated = state.messages.map {
                if (it.stableKey == assistantKey) {
                    when {
                        text != null -> it.copy(content = text, isStreaming = false)
                        // Content already streamed into the bubble is kept, and only the spinner
                        // stops.
                        it.content.isNotBlank() -> it.copy(isStreaming = false)
                        prompt != null -> it.copy(content = prompt, isStreaming = false)
                        // 没有可显示的文本时保持加载状态
                        else -> it.copy(content = "", isStreaming = true)
                    }
                } else it
            }
            // The overall isStreaming follows only the target bubble. For example, with no text,
            // empty content and no prompt, the bubble stays streaming, so isStreaming is true.
            state.copy(
                messages = updated,
                streaming = updated.any { m -> m.stableKey == assistantKey && m.isStreaming },
                awaitingLocation = persistAwaitingLocation
            )
        }
    }

    /**
     * Replaces the bubble with msg and ends both streaming and awaiting, whatever state the flow
     * was in.
     */
    private fun failLocationBubble(assistantKey: String, msg: String, source: String = "unknown") {
        Timber.tag("AssistantChatVM").w(
            "failLocationBubble source=$source key=$assistantKey msgPreview=${msg.take(80)}"
        )
        // Any spoken location prompt is cut off and the pending location state is cleared before
        // the error is shown.
        interruptLocationPromptTtsIfNeeded()
        clearPendingLocationState()
        _uiState.update { state ->
            state.copy(
                messages = state.messages.map {
                    if (it.stableKey == assistantKey) it.copy(content = msg, isStreaming = false) else it
                },
                streaming = false,
                awaitingLocation = false
            )
        }
    }

    /*
     * Drives an assistant chat screen through a StateFlow of UI state and a SharedFlow of one-off
     * effects such as snackbars and a calendar-settings prompt. When a streamed assistant reply fails
     * or ends, the handlers here reset per-stream flags, fold the resources attached to that send into
     * the conversation's resource list, clear the streaming marker on the reply bubble and reload
     * messages. A generation number captured by each stream guards every step, so a stream that
     * finishes late cannot overwrite the state of a newer one. If the server sent no query_schedule
     * event, a local calendar lookup may add a schedule card before the bubble is finalized.
     */
  /**
   * An HTTP 403 on the stream means the AI conversation is no longer open to this account; the
   * flag is set from that and the user is told once.
   */
  private suspend fun ensureConversationAccessOrDeactivate(
    appContext: Context,
    sessionId: String,
    e: Throwable,
    setAiAccessInactive: (Boolean, String) -> Unit,
    emit: suspend (AssistantChatEffect) -> Unit,
    tag: String,
  ) {
    val inactive = (e as? HttpException)?.code() == 403
    setAiAccessInactive(inactive, sessionId)
    if (inactive) {
      Timber.tag(tag).w("ai access inactive session=$sessionId")
      emit(AssistantChatEffect.ToastRes(R.string.error_permission_denied_operation))
    }
  }

  private fun handleAssistantStreamError(e: Throwable) {
    Timber.tag("AssistantChatVM").e("stream failed: ${e.message}", e)
    // Clearing first keeps a failed send's resources out of the conversation list.
    pendingSendResources = emptyList()
    viewModelScope.launch {
      _effects.emit(AssistantChatEffect.Snackbar("AI 回复异常，请稍后重试"))
      // The callback ignores its second argument and only flips aiAccessInactive in the UI state.
      ensureConversationAccessOrDeactivate(
        appContext = appCtx,
        sessionId = _uiState.value.sessionId,
        e = e,
        setAiAccessInactive = { inactive, _ -> _uiState.update { it.copy(aiAccessInactive = inactive) } },
        emit = { _effects.emit(it) },
        tag = "AssistantChatVM",
      )
    }
  }

  /**
   * Ends a stream in one of three ways: stale (nothing changes), waiting for location on this
   * reply (the bubble stays open), or normal finalization, which runs in a coroutine because the
   * calendar fallback suspends.
   */
  private fun handleAssistantStreamFinally(assistantKey: String, askOrdinal: Int, myGeneration: Long) =
    run {
      val ui = _uiState.value.messages.firstOrNull { it.stableKey == assistantKey }
      Timber.tag("AssistantChatVM").i(
        "handleAssistantStreamFinally enter ask#$askOrdinal key=$assistantKey myGen=$myGeneration currentGen=$streamGeneration targetBefore={len=${ui?.content?.length ?: -1},isStreaming=${ui?.isStreaming}} ${diagStreamingBubblesSummary()}",
      )
      when {
        // `return@run` leaves the handler, so a stale stream touches no flags, resources or
        // messages.
        streamGeneration != myGeneration ->
          Timber.tag("AssistantChatVM").i(
            "schedule_query_diag ask#$askOrdinal skip_finally stale_stream gen=$myGeneration currentGen=$streamGeneration stale_skip=true key=$assistantKey targetStillStreaming=${ui?.isStreaming} ${diagStreamingBubblesSummary()}",
          ).also { return@run }

        // Applies only when the pending location request belongs to this exact reply. The
        // screen-level isStreaming is cleared while the bubble keeps its flag, and the reload and
        // auto-TTS steps are skipped.
        _uiState.value.awaitingLocation && pendingLocationRequestId != null &&
          pendingLocationAssistantKey == assistantKey ->
          Timber.tag("AssistantChatVM")
            .i("location auto-flow stream_end awaiting keep prompt ttsActive=$locationPromptTtsActive key=$assistantKey")
            .also {
              suppressStreamTextForScheduleQuery = false
              if (pendingSendResources.isNotEmpty()) {
                setConversationResources(
                  mergeSelectedResources(conversationResources, pendingSendResources),
                )
                RealtimeVoiceDemoScope.clearSelectedResources()
                pendingSendResources = emptyList()
              }
              // 保持 isStreaming=true
              _uiState.update { state ->
                state.copy(
                  awaitingLocation = true,
                  messages = state.messages.map { m ->
                    if (m.stableKey == assistantKey) m.copy(isStreaming = true) else m
                  },
                  streaming = false,
                )
              }
              return@run
            }

        else -> Unit
      }

      // Reaching this line means the generation is current and no location prompt is pending for
      // this reply.
      suppressStreamTextForScheduleQuery = false

      if (pendingSendResources.isNotEmpty()) {
        setConversationResources(
          mergeSelectedResources(conversationResources, pendingSendResources),
        )
        RealtimeVoiceDemoScope.clearSelectedResources()
        pendingSendResources = emptyList()
      }

      viewModelScope.launch {
        val localFallbackShown =
          if (!receivedQueryScheduleThisStream) {
            // The fallback is tried only when the server sent no query_schedule during this
            // stream.
            tryLocalScheduleQueryFallback(askOrdinal, myGeneration)
          } else {
            false
          }
        // The fallback may have suspended on calendar IO, so a newer stream could have started in
        // the meantime.
        if (streamGeneration != myGeneration) return@launch
        val queryCardsNow = _uiState.value.messages.count { it.scheduleQuery != null }
        val verdict =
          when {
            receivedQueryScheduleThisStream -> "VERDICT=got_query_schedule"
            localFallbackShown -> "VERDICT=client_local_calendar_fallback ask#$askOrdinal"
            else -> "VERDICT=no_card_server_did_not_send_query_schedule ask#$askOrdinal"
          }
        Timber.tag("AssistantChatVM").i(
          "schedule_query_diag ask#$askOrdinal stream_end receivedQuerySchedule=$receivedQueryScheduleThisStream localFallback=$localFallbackShown queryCardsNow=$queryCardsNow gen=$myGeneration currentGen=$streamGeneration $verdict",
        )
        _uiState.update { state ->
          state.copy(
            messages =
              state.messages.map { m ->
                if (m.stableKey == assistantKey) {
                  // The server messageId is remembered under session, role and content before
                  // streaming ends. Bubbles without an id skip this step.
                  m.messageId?.let { mid ->
                    AiChatMessageIdCache.remember(
                      ctx = appCtx,
                      sessionId = state.sessionId,
                      role = m.role,
                      content = m.content,
                      messageId = mid,
                    )
                  }
                  m.copy(isStreaming = false)
                } else {
                  m
                }
              },
            streaming = false,
          )
        }
        val clearedUi = _uiState.value.messages.firstOrNull { it.stableKey == assistantKey }
        Timber.tag("AssistantChatVM").i(
          "handleAssistantStreamFinally cleared ask#$askOrdinal key=$assistantKey afterIsStreaming=${clearedUi?.isStreaming} ${diagStreamingBubblesSummary()}",
        )
        // Auto-TTS runs only for plain replies; a query, create or mutation card on the bubble
        // suppresses it.
        val assistantUi = _uiState.value.messages.lastOrNull { it.stableKey == assistantKey }
        if (
          assistantUi != null &&
          assistantUi.scheduleQuery == null &&
          assistantUi.scheduleCreate == null &&
          assistantUi.scheduleMutation == null
        ) {
          // A blank or null bubble language keeps the earlier streamTtsLang; for example, ""
          // leaves the previous value in place.
          streamTtsLang = assistantUi.contentLanguageCode?.takeIf { it.isNotBlank() } ?: streamTtsLang
          finishStreamAutoTtsIfNeeded()
        }
        // Passing myGeneration lets the reload be tied to this stream's generation.
        reloadMessages(expectedGeneration = myGeneration)
      }
    }

  /**
   * After stream ends: if the server did not emit query_schedule, build a local card from the
   * device calendar when the last user turn looks like a schedule query.
   */
  private suspend fun tryLocalScheduleQueryFallback(askOrdinal: Int, myGeneration: Long): Boolean {
    // Takes the newest user-role message, matched case-insensitively, so "User" also counts.
    val lastUser = _uiState.value.messages.lastOrNull { it.role.equals("user", ignoreCase = true) }
      ?: return false
    if (!ScheduleQueryLocalFallback.looksLikeScheduleQueryAsk(lastUser.content)) return false
    // Without permission the user is sent toward the settings screen and no card is shown.
    if (!ScheduleQueryLocalFallback.hasReadCalendarPermission(appCtx)) {
      Timber.tag("AssistantChatVM")
        .i("schedule_query_diag ask#$askOrdinal local_fallback skipped no_calendar_permission")
      _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
      return false
    }
    // The calendar is read on the IO dispatcher; a null result means no card.
    val q = withContext(Dispatchers.IO) { ScheduleQueryLocalFallback.loadTodayScheduleQueryResult(appCtx) }
      ?: return false
    // Checked again after the IO switch, so a stale stream never adds a card.
    if (streamGeneration != myGeneration) return false
    upsertScheduleQueryCard(q, turnId = null, askOrdinal = askOrdinal)
    Timber.tag("AssistantChatVM").i(
      "schedule_query_diag ask#$askOrdinal local_fallback hung_card items=${q.items.size} startLocal=${q.startLocal}",
    )
    // true selects the client_local_calendar_fallback verdict in the end-of-stream log.
    return true
  }

    /*
     * Turns streamed assistant client actions into chat state: recording and translation enables go to
     * the realtime voice handler, while schedule create, query, update and delete actions become
     * assistant card bubbles in a single message-list state flow. Each card is upserted inside an
     * atomic state update, so a repeated action for the same turn replaces its card in place instead
     * of adding another. Create cards are matched by idempotency key or turn id and merged so later
     * stream events cannot undo progress. Query cards are also saved to a per-session store, keyed by
     * the zero-based ordinal of the latest user message.
     */
    private fun applyClientAction(event: AiChatStreamEvent.ClientAction, askOrdinal: Int) {
        Timber.tag("AssistantChatVM").i(
            "schedule_query_diag ask#$askOrdinal client_action action=${event.action} module=${event.module} turnId=${event.turnId} paramKeys=${event.params.keys}"
        )
        // Action and module are paired so each branch must match both values; any other pair is
        // only logged and dropped.
        when (event.action to event.module) {
            "enable" to "recording",
            "enable" to "translation" -> {
                Timber.tag("AssistantChatVM").i(
                    "client_action enable/${event.module} → RealtimeVoiceClientActionHandler willAbort=false uiStreaming=${_uiState.value.streaming} ${diagStreamingBubblesSummary()}"
                )
                RealtimeVoiceClientActionHandler.handle(
                    appCtx,
                    RealtimeVoiceClientAction(
                        action = event.action,
                        module = event.module,
                        params = event.params,
                        turnId = event.turnId
                    )
                )
            }
            "create" to "schedule" -> {
                val draft = parseScheduleCreateDraft(event.params)
                if (draft != null) {
                    val ik = draft.idempotencyKey
                    // This check scans the whole message list, not only the current turn, so a key
                    // already seen in an earlier turn still blocks a second confirmation.
                    val already = ik != null &&
                        _uiState.value.messages.any { it.scheduleCreate?.idempotencyKey == ik }
                    Timber.tag("ScheduleCardDiag").i(
                        "applyClientAction create/schedule idempotencyKey=$ik workflowId=${draft.workflowId} already=$already msgs=${_uiState.value.messages.size} turnId=${event.turnId}"
                    )

                    // The upsert runs before the confirmation lookup so the draft id searched for
                    // below is the one stored on the card, which may be a kept earlier draft id.
                    upsertScheduleCreateCard(draft, event.turnId)

                    if (!already) {
                        val draftIdToConfirm = _uiState.value.messages
                            .asReversed()
                            .firstOrNull { bubble ->
                                val sc = bubble.scheduleCreate
                                // A keyed draft matches only the same key; a keyless draft takes
                                // the newest create card, limited to the event's turn when a turn
                                // id is present.
                                sc?.idempotencyKey == ik || (ik == null && sc != null && (event.turnId == null || bubble.turnId == event.turnId))
                            }
                            ?.scheduleCreate
                            ?.draftId
                        draftIdToConfirm?.let { confirmScheduleCreate(it) }
                    }
                }

            }
            "query" to "schedule" -> {
                // The flag is set before parsing, so a query action that fails to parse still
                // counts as received.
                receivedQueryScheduleThisStream = true
                val parsed = parseScheduleQueryParams(event.params)
                if (parsed != null) {
                    Timber.tag("AssistantChatVM").i(
                        "schedule_query_diag ask#$askOrdinal query/schedule parsed items=${parsed.items.size} totalCount=${parsed.totalCount} startLocal=${parsed.startLocal} endLocalExclusive=${parsed.endLocalExclusive} rangeLabel=${parsed.rangeLabel} turnId=${event.turnId}"
                    )
                    upsertScheduleQueryCard(parsed, event.turnId, askOrdinal)
                } else {
                    // The log records the runtime type of the items parameter, which is the detail
                    // needed to see why parsing was rejected.
                    Timber.tag("AssistantChatVM").w(
                        "schedule_query_diag ask#$askOrdinal query/schedule parse_failed turnId=${event.turnId} keys=${event.params.keys} itemsType=${event.params["items"]?.javaClass?.simpleName}"
                    )
                }
            }
            "update" to "schedule",
            "delete" to "schedule" -> {
                val parsed = parseScheduleMutationDraft(event.action, event.params)
                if (parsed == null) {
                    Timber.tag("AssistantChatVM").w("schedule_mutation parse_failed action=${event.action} keys=${event.params.keys}")
                } else {
                    // A parse failure is logged with the parameter keys only and leaves the
                    // message list unchanged.
                    upsertScheduleMutationCard(restoreFromIdempotency(parsed), event.turnId)
                }
            }
            else -> {
                Timber.tag("AssistantChatVM").w("client_action ignored action=${event.action} module=${event.module}")
            }
        }
    }

    private fun upsertScheduleCreateCard(draft: VoiceScheduleCreateDraft, turnId: String?) {
        _uiState.update { current ->
            val list = current.messages.toMutableList()
            // 限定搜：只在最後一則 user message 之後尋找既有卡片，
            // 不會誤命中更早同 idempotencyKey 的舊卡。
            val lastUserIdx = list.indexOfLast { it.role.equals("user", ignoreCase = true) }
            // With no user message, lastUserIdx is -1 and searchFrom is 0, so the whole list is
            // searched; with a user message at index 3, only indices 4 onward are searched.
            val searchFrom = (lastUserIdx + 1).coerceAtLeast(0)
            val ik = draft.idempotencyKey
            // The indexed list is walked in reverse, so the newest matching create card in the
            // current turn wins when several match.
            val existingIdxRaw = list.withIndex().toList().asReversed().firstOrNull { (idx, bubble) ->
                idx >= searchFrom && bubble.scheduleCreate != null &&
                    (if (ik != null) bubble.scheduleCreate!!.idempotencyKey == ik
                    else turnId == null || bubble.turnId == turnId)
            }?.index
            val existingBubble = existingIdxRaw?.let { list.getOrNull(it) }
            Timber.tag("ScheduleCardDiag").i(
                "upsertScheduleCreateCard in incomingKey=$ik workflowId=${draft.workflowId} draftId=${draft.draftId} turnId=$turnId lastUserIdx=$lastUserIdx searchFrom=$searchFrom existingIdx=$existingIdxRaw msgs=${list.size} hit={stableKey=${existingBubble?.stableKey},messageId=${existingBubble?.messageId},draftId=${existingBubble?.scheduleCreate?.draftId},idempotencyKey=${existingBubble?.scheduleCreate?.idempotencyKey},contentLen=${existingBubble?.content?.length}}"
            )
            // 卡片 stableKey 以 draftId 組成，不使用 turnId。
            val cardKey = "schedule_create_${draft.draftId}"
            val card = ChatBubbleUi(
                stableKey = cardKey,
                role = "assistant",
                content = "",
                turnId = turnId,
                scheduleCreate = draft
            )
            if (existingIdxRaw != null) {
                val prev = list[existingIdxRaw].scheduleCreate
                // A prior status that is not PENDING is kept, and a PENDING one takes the incoming
                // status; a prior createdEventId is kept whenever it is non-null.
                val merged = if (prev != null) {
                    draft.copy(
                        // 保留既有卡片的 draftId。
                        draftId = prev.draftId,
                        // 非 PENDING 的狀態不被新 stream 蓋回。
                        status = if (prev.status != VoiceScheduleCreateStatus.PENDING) prev.status else draft.status,
                        createdEventId = prev.createdEventId ?: draft.createdEventId
                    )
                } else draft
                // Only the old stableKey and the merged draft carry over, because every other
                // field comes from the freshly built card, and keeping the stableKey preserves the
                // bubble's identity in the list.
                list[existingIdxRaw] = card.copy(
                    stableKey = list[existingIdxRaw].stableKey,
                    scheduleCreate = merged
                )
            } else {
                // New cards go at the end of the list, after the latest user message.
                list.add(card)
            }
            // When a card is appended, its index is the last position, so the log reports where
            // the card ended up in both cases.
            val outIdx = existingIdxRaw ?: (list.size - 1)
            val outBubble = list.getOrNull(outIdx)
            Timber.tag("ScheduleCardDiag").i(
                "upsertScheduleCreateCard out action=${if (existingIdxRaw != null) "replace" else "append"} outIdx=$outIdx outStableKey=${outBubble?.stableKey} outDraftId=${outBubble?.scheduleCreate?.draftId} msgs=${list.size}"
            )
            current.copy(messages = list)
        }
    }

    /**
     * The card is written inside the state update, and the store write happens afterwards using
     * values captured from the last lambda run.
     */
    private fun upsertScheduleQueryCard(
        result: VoiceScheduleQueryResult,
        turnId: String?,
        askOrdinal: Int = userAskOrdinalInSession
    ) {
        // These defaults fail the guard below, so the store is only written when the update lambda
        // actually set them.
        var sessionId = ""
        var userOrd = -1
        _uiState.update { current ->
            val list = current.messages.toMutableList()
            val existingIdx = indexOfScheduleQueryCardInCurrentTurn(list, turnId)
            // Without a turn id, the key falls back to the current time in milliseconds, so each
            // such new card gets its own key.
            val cardKey = "schedule_query_${turnId ?: System.currentTimeMillis()}"
            val merged = ChatBubbleUi(
                stableKey = cardKey,
                role = "assistant",
                content = "",
                turnId = turnId,
                scheduleQuery = result
            )
            if (existingIdx != null) {
                // The existing stableKey is reused, so a repeated query for the same turn swaps in
                // new results without changing the bubble's identity.
                list[existingIdx] = merged.copy(stableKey = list[existingIdx].stableKey)
                Timber.tag("AssistantChatVM").i(
                    "schedule_query_diag ask#$askOrdinal upsert_card replaced items=${result.items.size} turnId=$turnId"
                )
            } else {
                list.add(merged)
                Timber.tag("AssistantChatVM").i(
                    "schedule_query_diag ask#$askOrdinal upsert_card inserted items=${result.items.size} turnId=$turnId"
                )
            }
            sessionId = current.sessionId
            // Counts user messages and subtracts one to get a zero-based ordinal: three user
            // messages give 2, and none gives -1, which skips the store.
            userOrd = list.count { it.role.equals("user", ignoreCase = true) } - 1
            current.copy(messages = list)
        }
        // 只在狀態寫入成功後記住卡片，避免 update 重試時重複寫入。
        if (sessionId.isNotBlank() && userOrd >= 0) {
            // The stored entry is keyed by session id plus user ordinal, so it is tied to the
            // question that produced these results.
            ScheduleQueryCardStore.remember(appCtx, sessionId, userOrd, result)
        }
    }

    /*
     * Confirms a calendar event that the assistant proposed as a draft inside a chat message, and
     * records the outcome so it is never applied twice. confirmScheduleCreate finds the draft by id,
     * checks calendar permission and the idempotency store, creates the event, then persists a
     * terminal record and reports a workflow receipt. persistCreateTerminal and
     * resolveCreateDraftFromLocalState share that store, keyed by the trimmed idempotency key, so a
     * draft rebuilt from a later tool result picks up outcomes saved earlier. Card state lives in
     * _uiState, while one-shot navigation and toasts go out through _effects.
     */
    fun confirmScheduleCreate(draftId: String) {
        viewModelScope.launch {
            // If several messages carry the same draftId, the newest one is used.
            val idx = _uiState.value.messages.indexOfLast { it.scheduleCreate?.draftId == draftId }
            if (idx < 0) return@launch
            val draft = _uiState.value.messages[idx].scheduleCreate ?: return@launch
            // Only PENDING or FAILED drafts proceed, so a second tap while CREATING or after ADDED
            // does nothing, and FAILED allows a retry.
            if (draft.status != VoiceScheduleCreateStatus.PENDING &&
                draft.status != VoiceScheduleCreateStatus.FAILED
            ) {
                return@launch
            }
            // Without permission the card and store are both marked failed with a
            // PERMISSION_DENIED receipt, the user is sent to settings, and no workflow
            // acknowledgement is reported on this path.
            if (!hasCalendarPermissions(appCtx)) {
                patchScheduleCreateStatus(draftId, VoiceScheduleCreateStatus.FAILED)
                persistCreateTerminal(
                    draft = draft,
                    sessionId = currentSessionId().ifEmpty { null },
                    recordStatus = ScheduleMutationIdempotencyStore.RecordStatus.FAILED,
                    receipt = CalendarOutcomeRef.PERMISSION_DENIED.toReceipt(),
                )
                _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
                return@launch
            }
            val sessionId = currentSessionId().ifEmpty { null }
            // A blank or whitespace-only key becomes null, which skips the store lookup here and
            // the write in persistCreateTerminal.
            val key = draft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            val existingRecord = key?.let { ScheduleMutationIdempotencyStore.get(appCtx, it) }
            // An already applied create is not repeated; only its acknowledgement is sent again.
            if (existingRecord != null &&
                ScheduleMutationIdempotencyStore.isTerminal(existingRecord.status)
            ) {
                // A terminal FAILED record is not short-circuited, so the create is tried again
                // and the new outcome replaces the old record.
                if (existingRecord.status == ScheduleMutationIdempotencyStore.RecordStatus.APPLIED) {
                    patchScheduleCreateStatus(draftId, VoiceScheduleCreateStatus.ADDED)
                    // Stored session, workflow and claim values take priority, so the repeated
                    // acknowledgement matches the one first sent; the draft and current session
                    // only fill gaps.
                    reportWorkflowAck(
                        sessionId = existingRecord.sessionId ?: sessionId,
                        workflowId = existingRecord.workflowId ?: draft.workflowId,
                        claimToken = existingRecord.claimToken ?: draft.claimToken,
                        idempotencyKey = key,
                        receipt = existingRecord.receiptOrNull() ?: CalendarOutcomeRef.COMPLETED.toReceipt(),
                    )
                    return@launch
                }
            }
            // CREATING is set before the create is awaited, so the status check above turns away
            // repeat confirmations while it runs.
            patchScheduleCreateStatus(draftId, VoiceScheduleCreateStatus.CREATING)
            val result = VoiceSilentScheduleCreate.createAwait(
                context = appCtx,
                title = draft.title,
                startTime = draft.startTime,
                endTime = draft.endTime,
                location = draft.location,
                notes = draft.notes,
                reminderEnabled = draft.reminderEnabled,
                reminderMinutesBefore = draft.reminderMinutesBefore,
                reminderTime = draft.reminderTime,
                isAllDay = draft.isAllDay,
            )
            // On success the returned event id is kept on the card, and APPLIED is persisted
            // before the acknowledgement; if reporting fails, a later confirm finds the record and
            // only re-sends the acknowledgement.
            if (result.isSuccess) {
                patchScheduleCreateStatus(
                    draftId,
                    VoiceScheduleCreateStatus.ADDED,
                    createdEventId = result.getOrNull(),
                )
                val receipt = CalendarOutcomeRef.COMPLETED.toReceipt()
                persistCreateTerminal(
                    draft = draft,
                    sessionId = sessionId,
                    recordStatus = ScheduleMutationIdempotencyStore.RecordStatus.APPLIED,
                    receipt = receipt,
                )
                reportWorkflowAck(
                    sessionId = sessionId,
                    workflowId = draft.workflowId,
                    claimToken = draft.claimToken,
                    idempotencyKey = key,
                    receipt = receipt,
                )
            } else {
                patchScheduleCreateStatus(draftId, VoiceScheduleCreateStatus.FAILED)
                // Permission is checked again because it may have been revoked during the attempt;
                // this decides between opening settings and showing a toast.
                if (!hasCalendarPermissions(appCtx)) {
                    _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
                } else {
                    _effects.emit(AssistantChatEffect.ToastRes(R.string.calendar_add_failed))
                }
                // The failure's exception, possibly null, is mapped to an outcome whose receipt is
                // both stored and reported.
                val outcome = mapScheduleCreateFailure(result.exceptionOrNull())
                val receipt = outcome.toReceipt()
                persistCreateTerminal(
                    draft = draft,
                    sessionId = sessionId,
                    recordStatus = ScheduleMutationIdempotencyStore.RecordStatus.FAILED,
                    receipt = receipt,
                )
                reportWorkflowAck(
                    sessionId = sessionId,
                    workflowId = draft.workflowId,
                    claimToken = draft.claimToken,
                    idempotencyKey = key,
                    receipt = receipt,
                )
            }
        }
    }

    /**
     * Merges a draft arriving from a tool result with local knowledge. For example, if the
     * previous card is ADDED with event id e1 and the tool sends it as PENDING, the result keeps
     * the previous draftId, ADDED and e1. A PENDING or missing previous card defers to the store
     * record, and with no terminal record a draft without full calendar access starts as FAILED.
     */
    private fun resolveCreateDraftFromLocalState(
        toolDraft: VoiceScheduleCreateDraft,
        prevCreate: VoiceScheduleCreateDraft?,
    ): VoiceScheduleCreateDraft {
        if (prevCreate != null && prevCreate.status != VoiceScheduleCreateStatus.PENDING) {
            return toolDraft.copy(
                draftId = prevCreate.draftId,
                status = prevCreate.status,
                createdEventId = prevCreate.createdEventId ?: toolDraft.createdEventId,
            )
        }
        val key = toolDraft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
        val record = key?.let { ScheduleMutationIdempotencyStore.get(appCtx, it) }
        // A null record or a non-terminal status falls to the else branch.
        return when (record?.status) {
            ScheduleMutationIdempotencyStore.RecordStatus.APPLIED ->
                toolDraft.copy(status = VoiceScheduleCreateStatus.ADDED)
            ScheduleMutationIdempotencyStore.RecordStatus.FAILED ->
                toolDraft.copy(status = VoiceScheduleCreateStatus.FAILED)
            else -> {
                if (!hasFullCalendarDataAccess(appCtx)) {
                    toolDraft.copy(status = VoiceScheduleCreateStatus.FAILED)
                } else {
                    toolDraft
                }
            }
        }
    }

    private fun persistCreateTerminal(
        draft: VoiceScheduleCreateDraft,
        sessionId: String?,
        recordStatus: ScheduleMutationIdempotencyStore.RecordStatus,
        receipt: CalendarWorkflowReceipt,
    ) {
        // Without a usable key nothing is stored and no card is updated.
        val key = draft.idempotencyKey?.trim().orEmpty()
        if (key.isEmpty()) return
        ScheduleMutationIdempotencyStore.put(
            appCtx,
            key,
            ScheduleMutationIdempotencyStore.Record(
                status = recordStatus,
                action = "create",
                ackStatus = receipt.status,
                outcomeRef = receipt.outcomeRef,
                sessionId = sessionId,
                workflowId = draft.workflowId,
                claimToken = draft.claimToken,
            ),
        )
        val cardStatus = when (recordStatus) {
            ScheduleMutationIdempotencyStore.RecordStatus.APPLIED -> VoiceScheduleCreateStatus.ADDED
            ScheduleMutationIdempotencyStore.RecordStatus.FAILED -> VoiceScheduleCreateStatus.FAILED
            else -> return
        }
        // The trimmed key is compared with each draft's key exactly as stored; the newest match
        // supplies the card's fields, and the passed draft is used when none matches.
        val baseDraft = _uiState.value.messages
            .asReversed()
            .firstNotNullOfOrNull { it.scheduleCreate?.takeIf { d -> d.idempotencyKey == key } }
            ?: draft
        rememberScheduleCreateCard(baseDraft.copy(status = cardStatus))
    }

    /**
     * Forwards the receipt and its nullable identifiers unchanged; callers resolve any fallbacks
     * before calling it.
     */
    private suspend fun reportWorkflowAck(
        sessionId: String?,
        workflowId: String?,
        claimToken: String?,
        idempotencyKey: String?,
        receipt: CalendarWorkflowReceipt,
    ) {
        AiChatWorkflowAckReporter.reportReceipt(
            sessionId = sessionId,
            workflowId = workflowId,
            claimToken = claimToken,
            idempotencyKey = idempotencyKey,
            receipt = receipt,
        )
    }

    /*
     * Keeps the assistant chat's UI state in a single MutableStateFlow and manages the schedule cards
     * that ride inside chat bubbles: create drafts and mutation drafts (update or delete). State
     * changes go through `_uiState.update`, and any store write is captured in a local variable and
     * performed after the update returns. Finished cards are written to per-session card stores keyed
     * by the index of the latest user message. Mutation drafts are also reconciled with an idempotency
     * store keyed by `idempotencyKey`, so a re-rendered card shows its recorded outcome. User actions
     * (toggle, confirm, cancel) are ignored once a newer user message supersedes the card.
     */
    /**
     * Sets the status on every bubble whose create draft has this `draftId`; an event id replaces
     * the stored one only when positive, so null or 0 keeps the old id while 42 replaces it.
     */
    private fun patchScheduleCreateStatus(
        draftId: String,
        status: VoiceScheduleCreateStatus,
        createdEventId: Long? = null,
    ) {
        var rememberedDraft: VoiceScheduleCreateDraft? = null
        _uiState.update { cur ->
            cur.copy(messages = cur.messages.map { bubble ->
                val current = bubble.scheduleCreate
                if (current?.draftId != draftId) return@map bubble
                val patched = current.copy(
                    status = status,
                    createdEventId = createdEventId?.takeIf { it > 0L } ?: current.createdEventId,
                )
                rememberedDraft = patched
                bubble.copy(scheduleCreate = patched)
            })
        }
        // Runs after `update` returns, so the store write happens once even if the flow retries
        // the update lambda under contention.
        rememberedDraft?.let(::rememberScheduleCreateCard)
    }

    /**
     * Persists only terminal create cards (ADDED or FAILED), and only when the session id is not
     * blank and at least one user message exists.
     */
    private fun rememberScheduleCreateCard(draft: VoiceScheduleCreateDraft) {
        if (draft.status != VoiceScheduleCreateStatus.ADDED &&
            draft.status != VoiceScheduleCreateStatus.FAILED
        ) return
        // Read after the patch has landed, so the count includes the current messages; three user
        // bubbles give index 2 and none gives -1, which returns early.
        val snapshot = _uiState.value
        val sessionId = snapshot.sessionId.trim()
        if (sessionId.isEmpty()) return
        // Cards are keyed by the index of the latest user message in the session.
        val userIndex =
            snapshot.messages.count { it.role.equals("user", ignoreCase = true) } - 1
        if (userIndex < 0) return
        ScheduleCreateCardStore.remember(appCtx, sessionId, userIndex, draft)
    }

    /**
     * Reconciles a decoded mutation draft with the record stored under its idempotency key. On
     * first sight it stores a SELECTING record (action lowercased, scope as enum name) and returns
     * the draft untouched; otherwise the record's status decides the card's status.
     */
    private fun restoreFromIdempotency(draft: ScheduleMutationDraft): ScheduleMutationDraft {
        val record = ScheduleMutationIdempotencyStore.get(appCtx, draft.idempotencyKey)
            ?: run {
                // No stored record yet: persist this draft as still selecting.
                ScheduleMutationIdempotencyStore.put(
                    appCtx,
                    draft.idempotencyKey,
                    ScheduleMutationIdempotencyStore.Record(
                        status = ScheduleMutationIdempotencyStore.RecordStatus.SELECTING,
                        action = draft.action.name.lowercase(),
                        selectedItemKeys = draft.selectedItemKeys,
                        resolvedScope = draft.resolvedScope.name,
                    ),
                )
                return draft
            }
        // Stored selection wins unless it is empty.
        val selectedKeys = record.selectedItemKeys.ifEmpty { draft.selectedItemKeys }
        // `valueOf` throws on an unknown name; `runCatching` turns that into null, so a missing or
        // unknown stored scope falls back to the draft's scope.
        val scope = record.resolvedScope?.let {
            runCatching { ScheduleMutationScope.valueOf(it) }.getOrNull()
        } ?: draft.resolvedScope
        return when (record.status) {
            ScheduleMutationIdempotencyStore.RecordStatus.APPLIED -> {
                // DELETE shows REMOVED; every other action shows UPDATED.
                val appliedStatus = if (draft.action == ScheduleMutationAction.DELETE) {
                    ScheduleMutationStatus.REMOVED
                } else {
                    ScheduleMutationStatus.UPDATED
                }
                // Prefers the stored result JSON (null becomes an empty string) and keeps the
                // current `draftId`; if decoding yields null, the changes are rebuilt from the
                // draft itself with `withChangesApplied`.
                val applied = decodeScheduleMutationDraft(record.resultDraftJson.orEmpty())
                applied?.copy(
                    draftId = draft.draftId,
                    selectedItemKeys = applied.selectedItemKeys.ifEmpty { selectedKeys },
                    status = appliedStatus,
                    errorMessageRes = null,
                )
                    ?: draft.withChangesApplied().copy(
                        resolvedScope = scope,
                        selectedItemKeys = selectedKeys,
                        status = appliedStatus,
                        errorMessageRes = null,
                    )
            }
            // Only the selection is restored here; the scope stays the draft's own.
            ScheduleMutationIdempotencyStore.RecordStatus.CANCELLED -> draft.copy(
                selectedItemKeys = selectedKeys,
                status = ScheduleMutationStatus.CANCELLED,
            )
            // A partial outcome is shown the same as a failure, with the failure message.
            ScheduleMutationIdempotencyStore.RecordStatus.FAILED,
            ScheduleMutationIdempotencyStore.RecordStatus.PARTIAL -> draft.copy(
                resolvedScope = scope,
                selectedItemKeys = selectedKeys,
                status = ScheduleMutationStatus.FAILED,
                errorMessageRes = R.string.assistant_schedule_mutation_failed,
            )
            // Status is left as the draft has it; only the scope and picks come back.
            ScheduleMutationIdempotencyStore.RecordStatus.SELECTING -> draft.copy(
                resolvedScope = scope,
                selectedItemKeys = selectedKeys,
            )
        }
    }

    /**
     * Inserts or merges a mutation card within the current turn, then stores it if it ended
     * UPDATED or REMOVED.
     */
    private fun upsertScheduleMutationCard(draft: ScheduleMutationDraft, turnId: String? = null) {
        var rememberedSessionId = ""
        var rememberedUserIndex = -1
        var rememberedDraft: ScheduleMutationDraft? = null
        _uiState.update { cur ->
            val messages = cur.messages.toMutableList()
            // Only cards after the latest user message are candidates for replacement.
            val firstAssistantIdx = messages.indexOfLast { it.role.equals("user", ignoreCase = true) } + 1
            val safeStart = firstAssistantIdx.coerceAtLeast(0)
            // The last card in the window matches if it has the same idempotency key, or the same
            // `turnId`; a null `turnId` lets any mutation card in the window match.
            val idx = messages.withIndex()
                .lastOrNull { (index, bubble) ->
                    index >= safeStart &&
                        bubble.scheduleMutation != null &&
                        (
                            bubble.scheduleMutation.idempotencyKey == draft.idempotencyKey ||
                                turnId == null ||
                                bubble.turnId == turnId
                        )
                }
                ?.index
            // Used only for new bubbles; a replaced bubble keeps its old `stableKey` so the list
            // item keeps its identity.
            val stableId = "schedule_mutation_${draft.idempotencyKey}"
            val bubble = ChatBubbleUi(
                stableKey = stableId,
                role = "assistant",
                content = "",
                scheduleMutation = draft,
                turnId = turnId,
            )
            val persisted = if (idx != null) {
                val oldDraft = messages[idx].scheduleMutation
                // Merge precedence: an old card already terminal or APPLYING is kept as is. A new
                // terminal draft replaces it but keeps the old `draftId`. Otherwise the new
                // content takes the old id, scope, status and picks, so old PENDING_CONFIRM with
                // [a] plus new PENDING_PICK with [] stays PENDING_CONFIRM with [a].
                val mergedDraft = when {
                    oldDraft == null -> draft
                    oldDraft.status == ScheduleMutationStatus.UPDATED ||
                        oldDraft.status == ScheduleMutationStatus.REMOVED ||
                        oldDraft.status == ScheduleMutationStatus.CANCELLED ||
                        oldDraft.status == ScheduleMutationStatus.APPLYING ||
                        oldDraft.status == ScheduleMutationStatus.FAILED ->
                        oldDraft
                    draft.status == ScheduleMutationStatus.UPDATED ||
                        draft.status == ScheduleMutationStatus.REMOVED ||
                        draft.status == ScheduleMutationStatus.CANCELLED ||
                        draft.status == ScheduleMutationStatus.FAILED ->
                        draft.copy(draftId = oldDraft.draftId)
                    else ->
                        draft.copy(
                            draftId = oldDraft.draftId,
                            resolvedScope = oldDraft.resolvedScope,
                            selectedItemKeys = oldDraft.selectedItemKeys.ifEmpty {
                                draft.selectedItemKeys
                            },
                            status = oldDraft.status,
                        )
                }
                // The bubble's `turnId` becomes the one passed in, including null.
                messages[idx] = bubble.copy(
                    stableKey = messages[idx].stableKey,
                    scheduleMutation = mergedDraft,
                )
                mergedDraft
            } else {
                // No match: the card is appended at the end of the list.
                messages.add(bubble)
                draft
            }
            // Captures the data for the store write here so it can be done once, outside the
            // update lambda.
            if (persisted.status == ScheduleMutationStatus.UPDATED ||
                persisted.status == ScheduleMutationStatus.REMOVED
            ) {
                rememberedSessionId = cur.sessionId
                rememberedUserIndex =
                    messages.count { it.role.equals("user", ignoreCase = true) } - 1
                rememberedDraft = persisted
            }
            cur.copy(messages = messages)
        }
        val ready = rememberedDraft
        // Skipped when the session id is blank or no user message exists.
        if (ready != null && rememberedSessionId.isNotBlank() && rememberedUserIndex >= 0) {
            ScheduleMutationCardStore.remember(appCtx, rememberedSessionId, rememberedUserIndex, ready)
        }
    }

    /**
     * Adds or removes one key, only while the card is PENDING_PICK: [a, b] toggling b gives [a],
     * toggling c gives [a, b, c].
     */
    fun toggleScheduleMutationItem(draftId: String, itemKey: String) {
        if (isScheduleMutationSupersededByNewerUserMessage(_uiState.value.messages, draftId)) return
        patchScheduleMutation(draftId) { draft ->
            if (draft.status != ScheduleMutationStatus.PENDING_PICK) return@patchScheduleMutation draft
            val selected = if (draft.selectedItemKeys.contains(itemKey)) {
                draft.selectedItemKeys - itemKey
            } else {
                draft.selectedItemKeys + itemKey
            }
            val next = draft.copy(selectedItemKeys = selected)
            persistSelecting(next)
            next
        }
    }

    /**
     * Moves PENDING_PICK to PENDING_CONFIRM only when at least one item is picked; an empty pick
     * leaves the card unchanged.
     */
    fun confirmScheduleMutationPick(draftId: String) {
        if (isScheduleMutationSupersededByNewerUserMessage(_uiState.value.messages, draftId)) return
        patchScheduleMutation(draftId) { draft ->
            if (draft.status != ScheduleMutationStatus.PENDING_PICK || draft.selectedItemKeys.isEmpty()) {
                return@patchScheduleMutation draft
            }
            val next = draft.copy(status = ScheduleMutationStatus.PENDING_CONFIRM)
            persistSelecting(next)
            next
        }
    }

    /**
     * Cancels from either pending state and writes a CANCELLED record, so `restoreFromIdempotency`
     * later renders the card as cancelled. Any other status is left alone and nothing is reported.
     */
    fun cancelScheduleMutation(draftId: String) {
        if (isScheduleMutationSupersededByNewerUserMessage(_uiState.value.messages, draftId)) return
        var acknowledgedDraft: ScheduleMutationDraft? = null
        // Read once so the stored record and the ack carry the same correlation id, or null when
        // there is no session.
        val correlationSessionId = currentSessionId().takeIf { it.isNotEmpty() }
        patchScheduleMutation(draftId) { draft ->
            if (draft.status != ScheduleMutationStatus.PENDING_CONFIRM &&
                draft.status != ScheduleMutationStatus.PENDING_PICK
            ) {
                return@patchScheduleMutation draft
            }
            val receipt = CalendarOutcomeRef.USER_CANCELLED.toReceipt()
            val next = draft.copy(status = ScheduleMutationStatus.CANCELLED)
            ScheduleMutationIdempotencyStore.put(
                appCtx,
                next.idempotencyKey,
                ScheduleMutationIdempotencyStore.Record(
                    status = ScheduleMutationIdempotencyStore.RecordStatus.CANCELLED,
                    action = next.action.name.lowercase(),
                    selectedItemKeys = next.selectedItemKeys,
                    resolvedScope = next.resolvedScope.name,
                    ackStatus = receipt.status,
                    outcomeRef = receipt.outcomeRef,
                    sessionId = correlationSessionId,
                    workflowId = next.workflowId,
                    claimToken = next.claimToken,
                ),
            )
            // Captured so the ack is launched only when the transform actually cancelled the card.
            acknowledgedDraft = next
            next
        }
        val ready = acknowledgedDraft
        if (ready != null) {
            // Launched in `viewModelScope`, so the ack is cancelled if the view model is cleared
            // first; it sends the same user-cancelled receipt that was stored.
            viewModelScope.launch {
                reportWorkflowAck(
                    correlationSessionId,
                    ready.workflowId,
                    ready.claimToken,
                    ready.idempotencyKey,
                    CalendarOutcomeRef.USER_CANCELLED.toReceipt(),
                )
            }
        }
    }

    /*
     * Handles the user's confirmation of a schedule-change draft shown in the assistant chat. It finds
     * the newest message carrying the draft and checks that the draft can still be acted on. It then
     * either replays a result already recorded in the idempotency store or applies the change to the
     * calendar. Each path updates the draft card through patchScheduleMutation, and most terminal
     * paths also persist the outcome and acknowledge the workflow with a receipt. One-off UI actions,
     * such as opening the calendar permission settings, go through a shared flow kept apart from the
     * state flow.
     */
    // -- Public actions --

    // Applies a confirmed schedule mutation draft, records its terminal state and reports the outcome.
    fun confirmScheduleMutation(draftId: String) {
        viewModelScope.launch {
            // When the helper reports that a newer user message supersedes this draft, the
            // confirmation is ignored, so a stale card cannot change the calendar.
            if (isScheduleMutationSupersededByNewerUserMessage(_uiState.value.messages, draftId)) return@launch
            // The search runs from the newest message backwards, so if several messages carry the
            // same draftId, the latest one wins.
            val msg = _uiState.value.messages.asReversed().firstOrNull { it.scheduleMutation?.draftId == draftId }
            val sm = msg?.scheduleMutation ?: return@launch
            // Only PENDING_CONFIRM and FAILED drafts go on. A draft already APPLYING, UPDATED or
            // REMOVED returns here, which also stops a second tap during an apply.
            if (sm.status != ScheduleMutationStatus.PENDING_CONFIRM && sm.status != ScheduleMutationStatus.FAILED) {
                return@launch
            }
            // An empty session id becomes null, so the fallbacks below treat it as absent.
            val sessionId = currentSessionId().takeIf { it.isNotEmpty() }
            val prior = ScheduleMutationIdempotencyStore.get(appCtx, sm.idempotencyKey)
            // A stored APPLIED record for this idempotency key means the calendar was already
            // changed. The stored result is replayed instead of applying the change a second time.
            if (prior != null && ScheduleMutationIdempotencyStore.isTerminal(prior.status) &&
                prior.status == ScheduleMutationIdempotencyStore.RecordStatus.APPLIED
            ) {
                val st = if (sm.action == ScheduleMutationAction.DELETE)
                    ScheduleMutationStatus.REMOVED else ScheduleMutationStatus.UPDATED
                // The result is taken from the stored draft JSON. If that JSON is missing or fails
                // to decode, the change is recomputed from the current draft. The status is forced
                // to REMOVED for DELETE and to UPDATED otherwise.
                val restored = decodeScheduleMutationDraft(prior.resultDraftJson.orEmpty())
                    ?.copy(draftId = sm.draftId, status = st, errorMessageRes = null)
                    ?: sm.withChangesApplied().copy(status = st, errorMessageRes = null)
                patchScheduleMutation(draftId) { restored.copy(draftId = it.draftId) }
                rememberScheduleMutationCard(restored.copy(draftId = sm.draftId))
                // The acknowledgement prefers the stored session, workflow and claim token and
                // falls back to the current ones. A stored record with no receipt is reported as
                // COMPLETED.
                reportWorkflowAck(
                    sessionId = prior.sessionId ?: sessionId,
                    workflowId = prior.workflowId ?: sm.workflowId,
                    claimToken = prior.claimToken ?: sm.claimToken,
                    idempotencyKey = sm.idempotencyKey,
                    receipt = prior.receiptOrNull() ?: CalendarOutcomeRef.COMPLETED.toReceipt()
                )
                return@launch
            }
            val targets = sm.selectedItems()
            val scope = sm.resolvedScope
            // A draft with no selected items, or with a scope still left as CLIENT_CHOICE, cannot
            // be applied. It is failed, persisted and acknowledged with REQUEST_INVALID.
            if (targets.isEmpty() || scope == ScheduleMutationScope.CLIENT_CHOICE) {
                val receipt = CalendarOutcomeRef.REQUEST_INVALID.toReceipt()
                patchScheduleMutation(draftId) {
                    it.copy(status = ScheduleMutationStatus.FAILED, errorMessageRes = R.string.assistant_schedule_mutation_failed)
                }
                persistMutationTerminal(sm, sessionId, scope, ScheduleMutationIdempotencyStore.RecordStatus.FAILED, receipt)
                reportWorkflowAck(sessionId, sm.workflowId, sm.claimToken, sm.idempotencyKey, receipt)
                return@launch
            }
            val hasCal = hasCalendarPermissions(appCtx)
            // Here the card is marked FAILED but nothing is persisted or acknowledged. Because
            // FAILED passes the status gate, the user can confirm again after granting permission.
            if (!hasCal) {
                patchScheduleMutation(draftId) {
                    it.copy(status = ScheduleMutationStatus.FAILED, errorMessageRes = R.string.assistant_schedule_mutation_failed)
                }
                _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
                return@launch
            }
            // APPLYING is set before the suspending apply, so a confirm that arrives meanwhile is
            // rejected by the status gate above.
            patchScheduleMutation(draftId) { it.copy(status = ScheduleMutationStatus.APPLYING) }
            when (val outcome = VoiceSilentScheduleMutation.applyAll(appCtx, sm.action, targets, scope)) {
                is VoiceSilentScheduleMutation.Outcome.Success -> {
                    val st = if (sm.action == ScheduleMutationAction.DELETE)
                        ScheduleMutationStatus.REMOVED else ScheduleMutationStatus.UPDATED
                    val receipt = outcome.toReceipt()
                    // The existing message keeps its own draftId, while the persisted record and
                    // remembered card use the changed draft.
                    val after = sm.withChangesApplied().copy(status = st, errorMessageRes = null)
                    patchScheduleMutation(draftId) { m -> after.copy(draftId = m.draftId) }
                    persistMutationTerminal(after, sessionId, scope, ScheduleMutationIdempotencyStore.RecordStatus.APPLIED, receipt)
                    rememberScheduleMutationCard(after)
                    reportWorkflowAck(sessionId, sm.workflowId, sm.claimToken, sm.idempotencyKey, receipt)
                }
                is VoiceSilentScheduleMutation.Outcome.PartialSuccess -> {
                    // A partial result shows as a FAILED card with the outcome's message, and the
                    // unchanged draft is stored as PARTIAL. Since that record is not APPLIED, a
                    // later confirm runs applyAll again rather than replaying.
                    val receipt = outcome.toReceipt()
                    patchScheduleMutation(draftId) {
                        it.copy(status = ScheduleMutationStatus.FAILED, errorMessageRes = outcome.messageRes)
                    }
                    persistMutationTerminal(sm, sessionId, scope, ScheduleMutationIdempotencyStore.RecordStatus.PARTIAL, receipt)
                    reportWorkflowAck(sessionId, sm.workflowId, sm.claimToken, sm.idempotencyKey, receipt)
                }
                is VoiceSilentScheduleMutation.Outcome.Failure -> {
                    // A full failure is stored as FAILED with the outcome's receipt, leaving the
                    // card open to another confirm.
                    val receipt = outcome.toReceipt()
                    patchScheduleMutation(draftId) {
                        it.copy(status = ScheduleMutationStatus.FAILED, errorMessageRes = outcome.messageRes)
                    }
                    persistMutationTerminal(sm, sessionId, scope, ScheduleMutationIdempotencyStore.RecordStatus.FAILED, receipt)
                    reportWorkflowAck(sessionId, sm.workflowId, sm.claimToken, sm.idempotencyKey, receipt)
                    // Permissions may have been revoked while the mutation was running.
                    if (!hasCalendarPermissions(appCtx)) {
                        _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
                    }
                }
            }
        }
    }

    /*
     * Keeps the chat screen state in a state flow and records each schedule change draft in two
     * persistent stores, using the application context. persistSelecting writes a SELECTING record
     * under the draft's idempotency key, and persistMutationTerminal later writes a final status and
     * receipt under that same key. rememberScheduleMutationCard stores updated or removed drafts
     * against the current session and the latest user turn. patchScheduleMutation replaces the draft
     * inside whichever chat entries carry its id.
     */
    private fun persistMutationTerminal(
        draft: ScheduleMutationDraft,
        sessionId: String?,
        scope: ScheduleMutationScope,
        recordStatus: ScheduleMutationIdempotencyStore.RecordStatus,
        receipt: CalendarWorkflowReceipt
    ) {
        // The action goes in as the lowercased enum name, and the scope is the caller's argument
        // rather than the draft's resolved scope.
        ScheduleMutationIdempotencyStore.put(
            appCtx,
            draft.idempotencyKey,
            ScheduleMutationIdempotencyStore.Record(
                status = recordStatus,
                action = draft.action.name.lowercase(),
                selectedItemKeys = draft.selectedItemKeys,
                resolvedScope = scope.name,
                resultDraftJson = if (recordStatus == ScheduleMutationIdempotencyStore.RecordStatus.APPLIED) {
                    encodeScheduleMutationDraft(draft)
                } else {
                    null
                },
                ackStatus = receipt.status,
                outcomeRef = receipt.outcomeRef,
                sessionId = sessionId,
                workflowId = draft.workflowId,
                claimToken = draft.claimToken
            )
        )
    }

    private fun rememberScheduleMutationCard(draft: ScheduleMutationDraft) {
        // Drafts in any status other than UPDATED or REMOVED are never stored as cards.
        if (
            draft.status != ScheduleMutationStatus.UPDATED &&
            draft.status != ScheduleMutationStatus.REMOVED
        ) {
            return
        }
        val state = _uiState.value
        // A session id that is empty or only whitespace ends the method without storing anything.
        val sessionId = state.sessionId.trim().ifEmpty { return }
        // The card is keyed by the index of the latest user turn in the session.
        val assistantIndex = state.messages
            .count { it.role.equals("user", ignoreCase = true) }
            .minus(1)
            .takeIf { it >= 0 }
            ?: return
        // With two user messages the key is 1; with no user messages the count minus one is -1, so
        // the method returned before reaching this call.
        ScheduleMutationCardStore.remember(
            appCtx,
            sessionId,
            assistantIndex,
            draft
        )
    }

    private fun persistSelecting(draft: ScheduleMutationDraft) {
        // An empty current session id is stored as null.
        ScheduleMutationIdempotencyStore.put(
            appCtx,
            draft.idempotencyKey,
            ScheduleMutationIdempotencyStore.Record(
                status = ScheduleMutationIdempotencyStore.RecordStatus.SELECTING,
                action = draft.action.name.lowercase(),
                selectedItemKeys = draft.selectedItemKeys,
                resolvedScope = draft.resolvedScope.name,
                sessionId = currentSessionId().ifEmpty { null },
                workflowId = draft.workflowId,
                claimToken = draft.claimToken
            )
        )
    }

    private fun patchScheduleMutation(
        draftId: String,
        transform: (ScheduleMutationDraft) -> ScheduleMutationDraft
    ) {
        // update may run the lambda more than once if another writer races it, so transform should
        // have no side effects.
        _uiState.update { s ->
            s.copy(
                messages = s.messages.map { e ->
                    val mutation = e.scheduleMutation
                    // Entries with no draft or with another draft id pass through unchanged; every
                    // entry matching draftId is transformed.
                    if (mutation == null || mutation.draftId != draftId) {
                        e
                    } else {
                        e.copy(scheduleMutation = transform(mutation))
                    }
                }
            )
        }
    }

    /*
     * Reloads the message history of the current assistant chat session and keeps the paging state for
     * older history. reloadMessages takes one of three paths. The legacy path fetches a full message
     * list. The cache-first path shows the newest local rows and then schedules a silent network sync.
     * The remote path fetches detail pages and may load the remaining pages later. Every path captures
     * streamGeneration and the trimmed sessionId before each suspend point and checks them again
     * afterwards, so results from a superseded session or stream are dropped. The older-history fields
     * act as a cursor that only the cache-first path sets.
     */
    /**
     * Returns true when rows were applied or handed to a scheduled load. Returns false for a blank
     * session, a missing user, a stale result, a reported detail error or any exception.
     * expectedGeneration lets a caller pin a generation it captured earlier. For example, if a
     * caller passes 3 and a new stream raises streamGeneration to 4, the reload discards its
     * result.
     */
    suspend fun reloadMessages(
        preserveScheduleCards: Boolean = false,
        expectedGeneration: Long? = null,
        cacheFirst: Boolean = false
    ): Boolean {
        return try {
            val sid = _uiState.value.sessionId.trim()
            if (sid.isEmpty()) {
                return false
            }
            val historySourceType = _uiState.value.historySourceType
            val chatType = _uiState.value.chatType
            val genAtStart = expectedGeneration ?: streamGeneration
            val anchorAtStart = pendingAnchorMessageId
            pendingAnchorMessageId = null

            // 旧入口兼容：没有稳定 history sourceType 时维持旧逻辑。
            if (historySourceType.isBlank() && !chatType.equals("voice", ignoreCase = true)) {
                val resp = withContext(Dispatchers.IO) { repository.getAllMessageList(sid) }
                if (resp.code != 200) return false
                val legacyRows: List<MessageList> = resp.data?.content.orEmpty()
                if (streamGeneration != genAtStart || _uiState.value.sessionId.trim() != sid) {
                    Timber.tag("AssistantChatVM").i("reloadMessages discarded stale generation genAtStart=$genAtStart currentGen=$streamGeneration")
                    return false
                }
                applyMessageRowsPreferBackground(
                    rows = legacyRows,
                    preserveScheduleCards = preserveScheduleCards,
                    hist = historySourceType,
                    sid = sid,
                    conversationSelectedResources = null,
                    where = "reload_legacy_list"
                )
                return true
            }

            // Only a voice chat can reach this point with a blank source type, because a blank
            // non-voice chat took the legacy path. In that case the source becomes "ai_voice".
            val sourceType = historySourceType.ifBlank {
                if (chatType.equals("voice", ignoreCase = true)) "ai_voice" else "ai_chat"
            }
            val userId = withContext(Dispatchers.IO) { UserPrefs.loadUser(appCtx)?.id?.toString().orEmpty() }
            if (userId.isEmpty()) {
                // 用户信息不可用时保持当前内存状态。
                return false
            }
            historyRemainingJob?.cancel()
            historyRemainingJob = null
            olderHistoryLoadJob?.cancel()
            olderHistoryLoadJob = null

            // A pending anchor skips the cache and goes to reloadMessagesRemoteDetail together with the
            // anchor.
            if (cacheFirst && anchorAtStart == null) {
                AssistantEnterPerf.mark("reload_cache_start")
                // 进入会话优先展示本地最新 50 条；缺失资源状态也从会话快照补齐，再网络静默校准。
                val cached = withContext(Dispatchers.IO) {
                    AiConversationHistoryRepository.detailCachedTail(appCtx, userId, sourceType, sid, 50)
                }
                val totalCached = withContext(Dispatchers.IO) {
                    AiConversationHistoryRepository.countCachedMessages(appCtx, userId, sourceType, sid)
                }
                val rows = withContext(Dispatchers.Default) { mapHistoryMessagesToRows(cached.messages) }
                val selectedResources = cached.conversation?.selectedResources
                if (rows.isNotEmpty()) {
                    // Checked again after the IO and Default hops, because the session or
                    // generation may have changed while the cache was being read.
                    if (streamGeneration == genAtStart && _uiState.value.sessionId.trim() == sid) {
                        applyMessageRowsPreferBackground(
                            rows = rows,
                            preserveScheduleCards = false,
                            hist = sourceType,
                            sid = sid,
                            conversationSelectedResources = selectedResources,
                            where = "reload_cache"
                        )
                        olderHistoryUserId = userId
                        olderHistorySourceType = sourceType
                        olderHistoryConversationId = sid
                        // If all 30 cached rows are shown, the offset is 0 and hasOlderHistory is
                        // false. maxOf also keeps the offset at 0 when the count comes back
                        // smaller than the tail.
                        nextLocalOlderOffset = maxOf(totalCached - cached.messages.size, 0)
                        nextRemoteOlderPage = 0
                        _uiState.update {
                            it.copy(hasOlderHistory = nextLocalOlderOffset > 0, loadingOlderHistory = false)
                        }
                        Timber.tag("AssistantChatVM").i("reloadMessages cache-first tail shown count=${rows.size} totalCached=$totalCached nextLocalOlderOffset=$nextLocalOlderOffset session=$sid source=$sourceType attachments=${selectedResources?.size ?: 0}")
                    }
                } else if (!selectedResources.isNullOrEmpty() && streamGeneration == genAtStart && _uiState.value.sessionId.trim() == sid) {
                    // 本地消息未命中时也先恢复会话已选资源。
                    setConversationResources(selectedResources.map { it.toSubmitRef() })
                }
                AssistantEnterPerf.mark("reload_cache_end")
                // Scheduled whether or not the cache had rows. The method reports true even when
                // nothing was shown.
                scheduleSilentHistoryEnterSync(userId, sourceType, sid, genAtStart)
                return true
            }

            // 未走缓存时直接请求远端详情。
            AssistantEnterPerf.mark("reload_remote_start")
            val detail = withContext(Dispatchers.IO) {
                reloadMessagesRemoteDetail(anchorAtStart, userId, sourceType, sid)
            }
            // When a detail error is emitted, the reload ends with false before any state is
            // touched.
            if (emitHistoryDetailErrorIfNeeded(detail.errorCode)) return false
            val identity = applyHistoryIdentityUpdate(sourceType, sid, detail)
            val remoteRows = withContext(Dispatchers.Default) { mapHistoryMessagesToRows(detail.messages) }
            AssistantEnterPerf.mark("reload_remote_end")
            // A missing page count counts as a single page, so no load of the remaining pages
            // starts.
            val totalPages = detail.totalPages ?: 1
            Timber.tag("AssistantChatVM").i(
                "reloadMessages remote page preserveScheduleCards=$preserveScheduleCards remoteRows=${remoteRows.size} totalPages=$totalPages networkOk=${detail.networkOk} prevMsgs=${_uiState.value.messages.size} session=${identity.conversationId}"
            )
            // Uses the conversation id returned by applyHistoryIdentityUpdate, not sid, because
            // the identity may change after the remote detail.
            if (!isHistorySyncActive(expectedGeneration = genAtStart, conversationId = identity.conversationId)) {
                Timber.tag("AssistantChatVM").i("reloadMessages discarded stale after remote genAtStart=$genAtStart currentGen=$streamGeneration session=${identity.conversationId}")
                return false
            }
            val resolvedAnchorMessageId = detail.resolvedAnchorMessageId?.takeIf { it > 0L }
            // When schedule cards must be kept and more pages exist, the latest page is not
            // applied alone. The remaining-page load applies the full history with awaitRemaining
            // set and receives the resolved anchor. The anchor only counts if it is positive.
            if (preserveScheduleCards && detail.networkOk && totalPages > 1) {
                Timber.tag("ScheduleCardDiag").i(
                    "reloadMessages skip latest-page apply preserve+multiPage remoteRows=${remoteRows.size} totalPages=$totalPages session=${identity.conversationId} awaitRemaining=true"
                )
                scheduleHistoryRemainingLoad(
                    activeUserIdForHistoryCache = userId,
                    sourceType = identity.sourceType,
                    conversationId = identity.conversationId,
                    totalPages = totalPages,
                    cachedOlderPagesForMerge = detail.alreadyLoadedPages,
                    selectedConversation = detail.conversation,
                    expectedUiGeneration = genAtStart,
                    schedulePreserveHistoryOnEmptyRemote = true,
                    latestPageFullApplied = false,
                    scrollTargetMessageIdHintFromPage1 = resolvedAnchorMessageId,
                )
                return true
            }
            applyMessageRowsPreferBackground(
                remoteRows,
                preserveScheduleCards,
                identity.sourceType,
                identity.conversationId,
                detail.conversation?.selectedResources,
                resolvedAnchorMessageId,
                where = "reload_remote"
            )
            // Every case with preserveScheduleCards true and several pages has already returned
            // above. So at this point awaitRemaining is false, and the remaining pages load in the
            // background after the first page is shown.
            if (detail.networkOk && totalPages > 1) {
                val loadRemaining = suspend {
                    scheduleHistoryRemainingLoad(
                        activeUserIdForHistoryCache = userId,
                        sourceType = identity.sourceType,
                        conversationId = identity.conversationId,
                        totalPages = totalPages,
                        cachedOlderPagesForMerge = detail.alreadyLoadedPages,
                        selectedConversation = detail.conversation,
                        expectedUiGeneration = genAtStart,
                        schedulePreserveHistoryOnEmptyRemote = preserveScheduleCards,
                        latestPageFullApplied = false,
                        scrollTargetMessageIdHintFromPage1 = null,
                    )
                }
                // Awaited when schedule cards are kept; otherwise it runs as the background
                // remaining-history job.
                if (preserveScheduleCards) {
                    loadRemaining()
                } else {
                    historyRemainingJob = viewModelScope.launch(Dispatchers.IO) { loadRemaining() }
                }
            }
            true
        } catch (e: Exception) {
            Timber.tag("AssistantChatVM").e("reloadMessages failed: ${e.message}", e)
            false
        }
    }

    /*
     * Holds the assistant chat screen's state and the helpers that reconcile loaded history with it.
     * UI state lives in a state flow, one-off toasts go out through a shared flow, and a generation
     * counter lets history sync work check whether it is still current. Identity resolution can
     * rewrite the session, chat type and source type that later sync checks compare against.
     */
    /**
     * The session id is trimmed before comparing, but the passed conversation id is compared
     * exactly as given.
     */
    internal fun isHistorySyncActive(expectedGeneration: Long, conversationId: String): Boolean =
        streamGeneration == expectedGeneration &&
            _uiState.value.sessionId.trim() == conversationId

    /** Emits a toast for known history detail error codes; returns whether one was emitted. */
    private suspend fun emitHistoryDetailErrorIfNeeded(code: Int?): Boolean {
        // Any other code, including null, emits nothing and returns false, so the caller can
        // choose its own handling.
        when (code) {
            501 -> _effects.emit(AssistantChatEffect.ToastRes(R.string.ai_history_search_bad_request))
            404 -> _effects.emit(AssistantChatEffect.ToastRes(R.string.ai_history_search_not_found))
            10101 -> _effects.emit(AssistantChatEffect.ToastRes(R.string.ai_history_search_legacy_not_ready))
            409 -> _effects.emit(AssistantChatEffect.ToastRes(R.string.ai_history_search_anchor_unavailable))
            else -> return false
        }
        return true
    }

    internal fun applyHistoryIdentityUpdate(
        requestSourceType: String,
        requestConversationId: String,
        result: AiConversationHistoryRepository.DetailResult,
    ): HistoryIdentity {
        // A null or blank resolved value falls back to the request's value, so "  " keeps the
        // requested id.
        val resolvedConversationId = result.resolvedConversationId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: requestConversationId
        val resolvedSourceType = result.resolvedSourceType
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: requestSourceType
        if (resolvedConversationId != requestConversationId || resolvedSourceType != requestSourceType) {
            // When the conversation or its chat type is missing or blank, the current chat type is
            // kept.
            val resolvedChatType = result.conversation?.chatType?.trim()?.takeIf { it.isNotEmpty() }
                ?: _uiState.value.chatType
            _uiState.update { current ->
                current.copy(
                    sessionId = resolvedConversationId,
                    chatType = resolvedChatType,
                    historySourceType = resolvedSourceType,
                )
            }
            Timber.tag(TAG).i("reloadMessages identity updated $requestSourceType/$requestConversationId → $resolvedSourceType/$resolvedConversationId")
        }
        return HistoryIdentity(
            sourceType = resolvedSourceType,
            conversationId = resolvedConversationId,
        )
    }

    internal fun currentHistoryRowsFromUi(): List<MessageList> =
        _uiState.value.messages.mapNotNull { ui ->
            val text = ui.content
            // Messages with blank content are dropped rather than sent as empty rows.
            if (text.isBlank()) null else MessageList(
                id = ui.messageId,
                contentLanguageCode = ui.contentLanguageCode,
                role = ui.role,
                content = text,
                null,
            )
        }

    // Keeps existing rows older than the latest page and appends the sorted latest page.
    internal fun mergeLatestPageIntoExisting(
        direct: List<MessageList>,
        latestPage: List<MessageList>,
    ): List<MessageList> {
        // sortedBy places rows with a null id first.
        val latest = latestPage.sortedBy { it.id }
        if (latest.isEmpty()) {
            return direct
        }
        val latestIds = latest.mapNotNull { it.id }.toSet()
        // This is null only when every row in the latest page lacks an id.
        val minLatestId = latestIds.minOrNull()
        val retainedOlder = if (minLatestId != null) {
            direct.filter { row ->
                val id = row.id
                // Example: existing ids 1..10 and latest 8..12 keep 1..7, giving 1..12. Existing
                // rows without an id are dropped here.
                id != null && id < minLatestId && !latestIds.contains(id)
            }
        } else {
            // latestIds is empty in this branch, so every existing row is kept.
            direct.filter { row -> row.id == null || row.id !in latestIds }
        }
        return retainedOlder + latest
    }

    /*
     * Refreshes a chat conversation's history from the server without visible loading, and merges the
     * result into the rows already on screen. The scheduler keeps a single background job. Main-thread
     * work is on Dispatchers.Main.immediate and merging is on Dispatchers.Default. The job checks a
     * generation number and conversation id before the network call and before applying rows, and
     * softMergeSnapshot checks them too, so a sync that is out of date stops quietly.
     */
    /**
     * Launch the quiet remote-latest sync for a conversation on Dispatchers.IO, cancelling any
     * previous one. Each step is guarded by [isHistorySyncActive] for [expectedGeneration].
     */
    private fun scheduleSilentHistoryEnterSync(
        userId: String,
        sourceType: String,
        conversationId: String,
        expectedGeneration: Long,
    ) {
        // Cancelling first keeps at most one sync running, so an older sync cannot apply rows
        // after a newer one.
        historyRemainingJob?.cancel()
        // Because the job is in viewModelScope, it is also cancelled when the ViewModel is
        // cleared.
        historyRemainingJob = viewModelScope.launch(Dispatchers.IO) {
            // Let pending main-thread work run before the sync starts.
            withContext(Dispatchers.Main.immediate) { yield() }
            if (!isHistorySyncActive(expectedGeneration, conversationId)) return@launch
            AssistantEnterPerf.mark("reload_remote_start")
            val detail = try {
                AiConversationHistoryRepository.detailRemoteLatestAndCache(
                    appCtx,
                    userId = userId,
                    sourceType = sourceType,
                    conversationId = conversationId,
                    pageSize = 50,
                    fallbackToCache = false,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the catch-all below does not turn a cancelled job
                // into a logged failure that returns null.
                throw e
            } catch (t: Throwable) {
                Timber.tag("AssistantChatVM").w("silent remote latest failed: ${t.message}")
                null
            }
            AssistantEnterPerf.mark("reload_remote_end")
            // A null result, whether from a caught failure or from the repository itself, ends the
            // sync with no change.
            val resolved = detail ?: return@launch

            if (resolved.errorCode != null) {
                Timber.tag("AssistantChatVM")
                    .w("silent remote latest errorCode=${resolved.errorCode} session=$conversationId")
                return@launch
            }

            // The snapshot is taken on the main thread, and a null result ends the sync. Otherwise
            // it gives the identity that is still valid, the current rows, and a changed flag.
            val identity = withContext(Dispatchers.Main.immediate) {
                softMergeSnapshot(expectedGeneration, resolved, conversationId, sourceType)
            } ?: return@launch
            val (validIdentity, currentRows, mergeChanged) = identity

            val latestPageRows = withContext(Dispatchers.Default) {
                latestRows(resolved)
            }

            // The sync stops before merging when the latest page has no rows and the snapshot
            // reports a change.
            if (latestPageRows.isEmpty() && mergeChanged) {
                return@launch
            }

            val merged = withContext(Dispatchers.Default) {
                buildMergedHistoryRows(currentRows, latestPageRows)
            }
            // The guard is checked again after the Default-dispatcher merge, so rows are never
            // applied once it fails.
            if (!isHistorySyncActive(expectedGeneration, validIdentity.conversationId)) return@launch

            applyMessageRowsPreferBackground(
                preserveScheduleCards = true,
                hist = validIdentity.sourceType,
                sid = validIdentity.conversationId,
                conversationSelectedResources = resolved.conversation?.selectedResources,
                where = "silent_remote_latest",
                rows = merged,
            )

            val cachedAfter = AiConversationHistoryRepository.countCachedMessages(
                appCtx,
                userId,
                validIdentity.sourceType,
                validIdentity.conversationId,
            )
            // Example: networkOk with totalPages 5 gives 5; networkOk with a null totalPages gives
            // 1; a failed network gives 1.
            val totalPages = if (resolved.networkOk) (resolved.totalPages ?: 1) else 1
            // The counters are updated on the main thread using the cache count read after the
            // rows were applied.
            withContext(Dispatchers.Main.immediate) {
                applySilentHistoryEnterSync(
                    expectedGeneration,
                    validIdentity.conversationId,
                    userId,
                    validIdentity.sourceType,
                    cachedAfter,
                    totalPages,
                )
            }

            Timber.tag("AssistantChatVM")
                .i("silent remote latest soft-merged count=${merged.size} latestPage=${latestPageRows.size} totalPages=$totalPages nextLocalOlderOffset=$nextLocalOlderOffset nextRemoteOlderPage=$nextRemoteOlderPage session=${validIdentity.conversationId}")
        }
    }

    /*
     * Pages older chat history into the screen's state, newest page first, by prepending bubbles to
     * the current message list. loadOlderHistoryPage drains a local cache offset first, then counts
     * remote pages down toward zero, fetching on IO threads. Before each fetch and write it checks the
     * session id and the stream generation it captured at the start. On the main thread it reads the
     * current bubbles, builds the new ones off-thread with buildIncrementalOlderBubbles, then advances
     * the cursors. The older-history id and user fields must match the open session, or loads do
     * nothing.
     */
    /**
     * Loads the next page of older messages and prepends them to [AssistantChatUiState.messages].
     */
    fun loadOlderHistoryPage() {
        val st = _uiState.value
        val cid = st.sessionId.trim()
        // Ignores calls with no session, no more history, a load already running, or a reply still
        // streaming.
        if (cid.isEmpty() || !st.hasOlderHistory || st.loadingOlderHistory || st.streaming) return
        if (olderHistoryConversationId != cid || olderHistoryUserId.isEmpty()) return
        val streamGen = streamGeneration
        val loadUid = olderHistoryUserId
        // A blank source type falls back to the state's own type, then to chat type. For example,
        // chatType "Voice" gives "ai_voice".
        val srcType = olderHistorySourceType.ifBlank {
            st.historySourceType.ifBlank {
                if (st.chatType.equals("voice", ignoreCase = true)) "ai_voice" else "ai_chat"
            }
        }
        _uiState.update { it.copy(loadingOlderHistory = true) }
        // Cancelling the previous job keeps two loads from advancing the shared cursors at the
        // same time.
        olderHistoryLoadJob?.cancel()
        val pageSize = 50
        olderHistoryLoadJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Up to two passes: a page that adds no new bubbles moves on to the next one.
                repeat(2) {
                    if (!isHistorySyncActive(streamGen, cid)) return@launch
                    var rows: List<MessageList> = emptyList()
                    val localOffset = nextLocalOlderOffset
                    val remotePage = nextRemoteOlderPage
                    val nextOffset: Int
                    val nextPage: Int
                    // Reads the cache window just below the offset. With offset 120 the window is
                    // offset 70, limit 50. With offset 30 it is offset 0, limit 30.
                    if (localOffset > 0) {
                        nextOffset = (localOffset - pageSize).coerceAtLeast(0)
                        val localLimit = localOffset - nextOffset
                        val cachedPage = AiConversationHistoryRepository.detailCachedPage(
                            context = appCtx,
                            userId = loadUid,
                            sourceType = srcType,
                            conversationId = cid,
                            pageSize = localLimit,
                            offset = nextOffset,
                        )
                        // The remote page stays unchanged until the local cache is drained.
                        nextPage = remotePage
                        rows = withContext(Dispatchers.Default) {
                            mapHistoryMessagesToRows(cachedPage.messages)
                        }
                    } else if (remotePage >= 1) {
                        val remoteResult = AiConversationHistoryRepository.detailRemotePageAndCache(
                            context = appCtx,
                            userId = loadUid,
                            sourceType = srcType,
                            conversationId = cid,
                            pageNum = remotePage,
                            pageSize = pageSize,
                        )
                        // A network failure leaves both cursors unmoved, so the next call retries
                        // the same page.
                        if (!remoteResult.networkOk) return@launch
                        nextOffset = localOffset
                        // For example, page 3 moves to 2, and page 1 moves to 0, which ends remote
                        // paging.
                        nextPage = (remotePage - 1).coerceAtLeast(0)
                        rows = withContext(Dispatchers.Default) {
                            mapHistoryMessagesToRows(remoteResult.messages)
                        }
                    } else {
                        return@launch
                    }
                    // Returns null, ending the load, if the session changed or the sync is no
                    // longer active while fetching.
                    val current = withContext(Dispatchers.Main.immediate) {
                        if (!isHistorySyncActive(streamGen, cid) || _uiState.value.sessionId.trim() != cid) {
                            return@withContext null
                        }
                        _uiState.value.messages
                    } ?: return@launch
                    val prepended = withContext(Dispatchers.Default) {
                        buildIncrementalOlderBubbles(rows, current)
                    }
                    // The cursors advance even when the page added nothing new, so the second pass
                    // fetches the next page instead of the same one.
                    nextLocalOlderOffset = nextOffset
                    nextRemoteOlderPage = nextPage
                    // For example, offset 0 with page 2 still has more, while offset 0 with page 0
                    // has none.
                    val hasMore = !(nextLocalOlderOffset <= 0 && nextRemoteOlderPage < 1)
                    if (prepended.isNotEmpty()) {
                        withContext(Dispatchers.Main.immediate) {
                            // Checked again because the session may have changed during the
                            // off-thread bubble build.
                            if (!isHistorySyncActive(streamGen, cid) || _uiState.value.sessionId.trim() != cid) {
                                return@withContext
                            }
                            _uiState.update {
                                it.copy(
                                    messages = prepended + it.messages,
                                    hasOlderHistory = hasMore,
                                )
                            }
                        }
                        Timber.tag("AssistantChatVM")
                            .i(
                                "loadOlderHistoryPage prepended=${prepended.size} nextLocal=$nextLocalOlderOffset nextRemote=$nextRemoteOlderPage session=$cid",
                            )
                        return@launch
                    }
                    // When the page had only duplicates or hidden rows, a second pass runs. After
                    // two empty passes hasOlderHistory is left unchanged.
                    if (!hasMore) return@launch
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation by a newer load is not logged as a failure.
                throw e
            } catch (e: Exception) {
                Timber.tag("AssistantChatVM").w(e, "loadOlderHistoryPage failed session=$cid")
            } finally {
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    // Clears the flag only for the session that started this load, leaving another
                    // session's state untouched.
                    _uiState.update { state ->
                        if (state.sessionId.trim() == cid) state.copy(loadingOlderHistory = false) else state
                    }
                }
            }
        }
    }

    /**
     * Turns fetched rows into new bubbles in fetched order. It drops non-chat roles, hidden
     * assistant payloads, and anything already shown or repeated within the fetch.
     */
    internal fun buildIncrementalOlderBubbles(
        fetched: List<MessageList>,
        current: List<ChatBubbleUi>,
    ): List<ChatBubbleUi> {
        if (fetched.isEmpty()) return emptyList()
        // Message ids already on screen. Newly accepted ids are added too, so duplicates inside
        // one fetch are also skipped.
        val seen = current.mapNotNullTo(HashSet()) { it.messageId }.toMutableSet()
        val seenKeys = current.mapTo(HashSet(current.size)) { it.stableKey }
        val prepend = mutableListOf<ChatBubbleUi>()
        fetched.forEachIndexed { idx, m ->
            val role = m.role.trim()
            // Only user and assistant roles, in any case, become bubbles. Other roles are dropped.
            if (!role.equals("user", ignoreCase = true) && !role.equals("assistant", ignoreCase = true)) {
                return@forEachIndexed
            }
            if (role.equals("assistant", ignoreCase = true) &&
                AiHistoryMapper.isHiddenHistoryPayload(m.content)
            ) {
                return@forEachIndexed
            }
            val mid = m.id
            if (mid != null && mid in seen) return@forEachIndexed
            if (mid != null) seen += mid
            // Rows without an id get a key from index, role and content hash. For example, index 2
            // with role "user" gives "older_2_user_<hash>". The same content at a different index
            // therefore stays separate.
            val stableKey = if (mid != null) "msg_$mid" else "older_${idx}_${m.role}_${m.content.hashCode()}"
            if (stableKey in seenKeys) return@forEachIndexed
            seenKeys += stableKey
            prepend += ChatBubbleUi(
                stableKey = stableKey,
                role = m.role,
                content = m.content,
                messageId = mid,
                contentLanguageCode = m.contentLanguageCode,
            )
        }
        return prepend
    }

    /*
     * Pages older locally cached chat history into the screen's UI state in the background, from the
     * newest older page back toward the oldest. The routine counts cached messages, reads fixed-size
     * windows backward, maps each page to rows, merges them with the rows already shown, and applies
     * the merged list. It checks that the sync generation and conversation are still current before
     * each step, so a stale load stops early. Mapping and merging run on the default dispatcher, while
     * the current rows are read on the main dispatcher.
     */
    // Pages older locally cached history into the chat list, newest pages first, while the sync is still active.
    private suspend fun silentLoadLocalOlderPages(
        userId: String,
        sourceType: String,
        conversationId: String,
        expectedGeneration: Long
    ) {
        val pageSize = SILENT_LOCAL_PAGE_SIZE
        val totalCached = AiConversationHistoryRepository.countCachedMessages(
            context = appCtx,
            userId = userId,
            sourceType = sourceType,
            conversationId = conversationId
        )
        // The newest page is treated as already shown, so 50 or fewer cached messages leaves
        // nothing older to load.
        if (totalCached <= pageSize) return

        var remain = totalCached - pageSize
        while (remain > 0) {
            if (!isHistorySyncActive(expectedGeneration, conversationId)) return

            // For 120 cached messages, remain starts at 70: the first window is offset 20, limit
            // 50, then remain 20 gives offset 0, limit 20, and the loop ends.
            val offset = (remain - pageSize).coerceAtLeast(0)
            val limit = remain - offset
            val page = AiConversationHistoryRepository.detailCachedPage(
                appCtx,
                userId,
                sourceType,
                conversationId,
                limit,
                offset
            )
            val parsed = withContext(Dispatchers.Default) {
                mapHistoryMessagesToRows(page.messages)
            }
            if (parsed.isNotEmpty()) {
                // A null result means the sync became stale before the rows were read, and the
                // whole load stops.
                val currentRows = withContext(Dispatchers.Main.immediate) {
                    if (!isHistorySyncActive(expectedGeneration, conversationId)) {
                        return@withContext null
                    }
                    currentHistoryRowsFromUi()
                } ?: return

                val merged = withContext(Dispatchers.Default) {
                    mergeMissingOlderRows(existingRows = currentRows, chunk = parsed)
                }
                if (merged.isNotEmpty()) {
                    // The sync is checked again because the merge ran off the main thread and the
                    // sync may have changed meanwhile.
                    if (!isHistorySyncActive(expectedGeneration, conversationId)) return
                    val selectedResources = page.conversation?.selectedResources
                    applyMessageRowsPreferBackground(
                        rows = merged,
                        preserveScheduleCards = true,
                        hist = sourceType,
                        sid = conversationId,
                        conversationSelectedResources = selectedResources,
                        where = "silent_local_older"
                    )
                    Timber.tag("AssistantChatVM").i(
                        "silent local older prepended=${merged.size - currentRows.size} ui=${_uiState.value.messages.size} session=$conversationId"
                    )
                    // Yielding and a short delay let other work run between pages.
                    yield()
                    delay(SILENT_LOCAL_PAGE_YIELD_MS)
                }
            }
            // Offset zero means the oldest window has just been read.
            if (offset <= 0) break
            remain = offset
        }
    }

    /*
     * Merges older history rows that the UI does not show yet into the displayed chat list, in batches
     * of 50. It stops as soon as the sync generation or conversation changes. Mapping and key diffing
     * run on Dispatchers.Default, while UI rows are read and resources are set on
     * Dispatchers.Main.immediate. Each batch re-reads the rows on screen, keeps only chunk rows whose
     * assistantMessageRowKey is absent, and prepends them through applyMessageRowsPreferBackground.
     */
    /**
     * 把完整历史中 UI 尚未展示的旧消息分批（每批 50 条）合并进消息列表。
     * 同步代次或会话变化后立即停止。
     */
    internal suspend fun batchMergeMissingOlderIntoUi(
        fullMessages: List<AiConversationHistoryMessageResp>,
        sourceType: String,
        conversationId: String,
        expectedGeneration: Long,
        conversationSelectedResources: List<AiChatSelectedResourceResp>?
    ) {
        // An empty mapping ends the call before any UI read, so conversation resources are not
        // updated either.
        val fullRows = withContext(Dispatchers.Default) {
            mapHistoryMessagesToRows(fullMessages)
        }
        if (fullRows.isEmpty()) return
        val batchSize = 50

        // If the sync is no longer active, the snapshot is an empty list rather than the real UI
        // rows.
        val existingSnapshot = withContext(Dispatchers.Main.immediate) {
            if (!isHistorySyncActive(expectedGeneration, conversationId)) {
                emptyList()
            } else {
                currentHistoryRowsFromUi()
            }
        }
        // An empty snapshot can also mean nothing is shown yet, so the call returns only when the
        // sync is inactive too; otherwise every full row counts as missing.
        if (existingSnapshot.isEmpty() && !isHistorySyncActive(expectedGeneration, conversationId)) return

        // For example, UI keys B,C against full keys A,B,C,D give A,D, kept in full-history order.
        val missingOlder = withContext(Dispatchers.Default) {
            missingOlderRows(existingSnapshot, fullRows)
        }
        if (missingOlder.isEmpty()) {
            // 没有缺失的旧消息时，只同步会话已选资源
            if (conversationSelectedResources != null) {
                withContext(Dispatchers.Main.immediate) {
                    if (!isHistorySyncActive(expectedGeneration, conversationId)) return@withContext
                    setConversationResources(conversationSelectedResources.map { it.toSubmitRef() })
                }
            }
            return
        }

        for (chunk in missingOlder.chunked(batchSize)) {
            if (!isHistorySyncActive(expectedGeneration, conversationId)) return
            // The UI is re-read for every chunk because earlier batches or other updates may have
            // changed it; null means the sync stopped.
            val existing = withContext(Dispatchers.Main.immediate) {
                if (!isHistorySyncActive(expectedGeneration, conversationId)) {
                    null
                } else {
                    currentHistoryRowsFromUi()
                }
            } ?: return
            val mergedRows = withContext(Dispatchers.Default) {
                mergeMissingOlderRows(existing, chunk)
            }
            // The result is empty when the whole chunk is already shown, so no apply and no pause
            // happen for that chunk.
            if (mergedRows.isNotEmpty()) {
                applyMessageRowsPreferBackground(
                    mergedRows,
                    true,
                    sourceType,
                    conversationId,
                    conversationSelectedResources,
                    where = "batch_merge_older"
                )
                // 每批之间让出主线程，避免一次性重绘过多
                yield()
                delay(1L)
            }
        }
    }

    /*
     * Loads, merges and publishes paged conversation history for an assistant chat, and decides
     * whether a rebuilt message list needs applying. A background job fetches the remaining history
     * pages on the IO dispatcher and merges them with pages already in hand. It then switches to Main
     * to put the rows into the UI state and persist them. A generation counter is checked at every
     * stage, so a superseded load drops out quietly. History records become message rows sorted by id,
     * and a short fingerprint of those rows lets callers skip reapplying a list that matches the last
     * one applied.
     */
    /**
     * Rows are ordered by id, null role or content becomes an empty string, and the second and
     * fifth row fields are always null.
     */
    internal fun mapHistoryMessagesToRows(messages: List<AiConversationHistoryMessageResp>): List<MessageList> {
        return messages
            .sortedBy { it.id }
            .map {
                val role = it.role.orEmpty()
                val content = it.content.orEmpty()
                // Diagnostic log of the fields that are not mapped to rows.
                if (role.equals("assistant", ignoreCase = true)) {
                    Timber.tag("AssistantBubbleDiag").i(
                        "source=history_map USED={id=${it.id},role=$role,contentLen=${content.length}} " +
                            "UNUSED={status=${it.status},turnId=${it.turnId},timeOffsetSeconds=${it.timeOffsetSeconds},sortOrder=${it.sortOrder},createTime=${it.createTime}} " +
                            "note=contentLanguageCode_forced_null"
                    )
                }
                // History rows carry no content language code.
                MessageList(it.id, null, role, content, null)
            }
    }

    /**
     * Builds session|count|firstId:hash|lastId:hash, for example "7|2|5:h1|9:h2". A change only in
     * the middle rows leaves the fingerprint the same.
     */
    private fun historyRowsFingerprint(sessionId: String?, rows: List<MessageList>): String {
        val ordered = rows.sortedBy { it.id }
        val first = ordered.firstOrNull()
        val last = ordered.lastOrNull()
        return buildString {
            append(sessionId)
            append('|')
            append(ordered.size)
            append('|')
            append(first?.id)
            append(':')
            append(first?.content.orEmpty().hashCode())
            append('|')
            append(last?.id)
            append(':')
            append(last?.content.orEmpty().hashCode())
        }
    }

    private fun trySkipApplySameFingerprint(
        sessionId: String?,
        rows: List<MessageList>,
        where: String,
        scrollToMessageId: Long? = null
    ): Boolean {
        // A positive scroll target always forces the apply so that the scroll takes place, even
        // when the rows are unchanged.
        if (scrollToMessageId != null && scrollToMessageId > 0L) return false
        val next = historyRowsFingerprint(sessionId, rows)
        if (next == lastAppliedHistoryFingerprint) {
            Timber.tag("AssistantChatVM").i("apply_skipped reason=same_fingerprint where=$where session=$sessionId")
            AssistantEnterPerf.mark("apply_skipped")
            return true
        }
        return false
    }

    /*
     * Holds assistant chat state and loads history rows into it. Each apply first asks
     * trySkipApplySameFingerprint whether to skip the rebuild; when it does, only the conversation
     * resources are refreshed. Otherwise bubbles are merged on Default, then published to state with
     * the TTS keys on the main thread. Saving history and caching message IDs run as viewModelScope
     * jobs that the caller does not wait for.
     */
    /** 应用历史消息行：在 Default 上合并气泡，在主线程更新状态，随后在后台持久化并缓存消息 ID。 */
    suspend fun applyMessageRowsPreferBackground(
        rows: List<MessageList>,
        preserveScheduleCards: Boolean,
        hist: String,
        sid: String,
        conversationSelectedResources: List<AiChatSelectedResourceResp>? = null,
        scrollToMessageId: Long? = null,
        where: String = "apply",
    ) {
        // On a skip, resources are still shown on the main thread and published on Default, and
        // the pending handoff is left in place for a later apply.
        if (trySkipApplySameFingerprint(sid, rows, where, scrollToMessageId)) {
            if (conversationSelectedResources != null) {
                val ui = conversationSelectedResources.map { it.toSubmitRef() }
                withContext(Dispatchers.Main.immediate) { setConversationResources(ui) }
                viewModelScope.launch(Dispatchers.Default) {
                    rememberConversationSelectedResources(conversationSelectedResources)
                }
            }
            return
        }
        val prev = _uiState.value.messages
        // The handoff is taken and cleared before merging, so it is used by at most one apply.
        val handoff = pendingVoiceScheduleCardsHandoff
        pendingVoiceScheduleCardsHandoff = null
        // The chat type is captured here, so saving uses the type from the start of the call.
        val ct = _uiState.value.chatType
        val resourceUi = conversationSelectedResources?.map { it.toSubmitRef() }

        // The fingerprint is computed in the same Default block as the merge.
        val (prepared, fp) =
            withContext(Dispatchers.Default) {
                prepareMergedBubblesFromRows(
                    rows,
                    preserveScheduleCards,
                    sid,
                    prev,
                    handoff,
                ) to historyRowsFingerprint(sid, rows)
            }
        val merged = prepared.merged
        // These are read after rematerializeTtsKeysAfterReload has run against the new bubbles, so
        // any change it made is the one published.
        withContext(Dispatchers.Main.immediate) {
            rematerializeTtsKeysAfterReload(prev, merged)
            val prep = ttsPreparingAssistantKey
            val play = ttsPlayingAssistantKey
            applyPreferredMessageRows(merged, scrollToMessageId, resourceUi, sid, fp, prep, play)
        }
        // A blank hist with chatType "Voice" gives "ai_voice"; any other type gives "ai_chat".
        val resolvedHist = if (hist.isBlank()) {
            if (ct.equals("voice", ignoreCase = true)) "ai_voice" else "ai_chat"
        } else {
            hist
        }
        // Each pair holds true for a user bubble, plus its content, in display order.
        val pairs = merged.map {
            it.role.equals("user", ignoreCase = true) to it.content
        }
        val idEntries =
            merged.mapNotNull { row ->
                row.messageId?.let { mid ->
                    AiChatMessageIdCache.Entry(
                        sessionId = sid,
                        role = row.role,
                        content = row.content,
                        messageId = mid,
                    )
                }
            }
        // Both jobs run in viewModelScope, so this method returns before they finish, and clearing
        // the ViewModel cancels them.
        viewModelScope.launch(Dispatchers.Default) {
            // This fallback is always "ai_chat", whatever the chat type.
            val saveHist = if (hist.isBlank()) "ai_chat" else hist
            rememberSelectedSnapshotAndWarm(
                selectedSnapshot = conversationSelectedResources,
                merged = merged,
                sid = sid,
                warmSource = resolvedHist,
                chatTypeSnapshot = ct,
                diagSource = saveHist,
                diagBubbles = pairs,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            AiChatMessageIdCache.rememberAll(appCtx, idEntries)
        }
    }

    /*
     * Turns a session's fetched message rows into the bubble list the assistant chat shows. Rows are
     * sorted by creation time. Tool rows that parse as schedule-create drafts become card-only
     * bubbles, and a later card with the same idempotency key replaces an earlier one. User and
     * assistant rows become text bubbles that inherit their stable key, schedule cards and turn id
     * from a matching local bubble. The list then passes through a fixed chain: preserved local cards,
     * the session's stored query, mutation and create cards, voice handoff cards, and the local
     * trailing assistant answer.
     */
    /**
     * prevMessages is the current bubble list; it is used for lookups only when
     * preserveScheduleCards is true, but it is always handed to the trailing-answer step.
     * voiceHandoff is merged only when it is non-null and non-empty.
     */
    private fun prepareMergedBubblesFromRows(
        rows: List<MessageList>,
        preserveScheduleCards: Boolean,
        sid: String,
        prevMessages: List<ChatBubbleUi>,
        voiceHandoff: Map<Int, List<ChatBubbleUi>>?,
    ): PreparedHistoryBubbles {
        // sortedBy is stable, so rows with equal createTime keep their fetched order.
        val sorted = rows.sortedBy { it.createTime }
        // With preservation off, local is empty, so no draft or bubble is inherited, the
        // preservable log list stays empty, and stable keys fall back to the msg_ or api_ forms.
        val local = if (preserveScheduleCards) prevMessages else emptyList()
        val localUserCount = local.count { it.role.equals("user", ignoreCase = true) }
        Timber.tag("ScheduleCardDiag")
            .i(
                "applyMessageRows start rows=${sorted.size} preserve=$preserveScheduleCards prevMsgs=${prevMessages.size} " +
                    "prevUsers=$localUserCount prevCreateKeys=[" +
                    local.mapIndexedNotNull { idx, ui ->
                        ui.scheduleCreate?.let { "${idx}:${ui.stableKey}:${it.idempotencyKey}" }
                    }.joinToString(",") +
                    "] session=$sid",
            )
        val apiBubbles = mutableListOf<ChatBubbleUi>()
        sorted.forEachIndexed { i, m: MessageList ->
            val role = m.role ?: ""
            val content = m.content.orEmpty()
            // Rows with blank or null content are dropped for every role, but i still counts them,
            // so api_ and schedule_create_api_ keys follow the sorted row position rather than the
            // bubble position.
            if (content.isBlank()) return@forEachIndexed
            when {
                role.equals("tool", ignoreCase = true) -> {
                    // Tool content that yields no draft adds nothing.
                    scheduleCreateDraftFromToolResultContent(content)?.let { d: VoiceScheduleCreateDraft ->
                        val key = d.idempotencyKey
                        // The earlier local draft is looked up only for a non-null key; the first
                        // matching local bubble wins.
                        val prevCreate =
                            if (preserveScheduleCards && key != null) {
                                local.firstOrNull { ui -> ui.scheduleCreate?.idempotencyKey == key }?.scheduleCreate
                            } else {
                                null
                            }
                        val resolvedDraft = resolveCreateDraftFromLocalState(d, prevCreate)
                        // Only bubbles built earlier in this pass are searched, and a null key
                        // never matches. Example: rows tool(key A), user, tool(key A) leave one
                        // card at index 0, before the user bubble, holding the second draft.
                        val idx = if (key != null) apiBubbles.indexOfLast { it.scheduleCreate?.idempotencyKey == key } else -1
                        Timber.tag("ScheduleCardDiag")
                            .i("applyMessageRows tool rowIdx=$i messageId=${m.id} key=$key existingIdx=$idx action=${if (idx >= 0) "replace" else "add"}")
                        // Keeping the replaced bubble's stable key gives the card the same list
                        // identity after the update.
                        val toolStable =
                            if (idx >= 0) {
                                apiBubbles[idx].stableKey
                            } else {
                                // A new card with message id 42 gets schedule_create_msg_42;
                                // without an id, the row index is used.
                                m.id?.let { "schedule_create_msg_$it" } ?: "schedule_create_api_$i"
                            }
                        // A replaced card keeps the draft id of the bubble it replaces.
                        val bubbleDraft =
                            if (idx >= 0) {
                                // The !! holds because idx was found by matching a non-null
                                // scheduleCreate.
                                resolvedDraft.copy(draftId = apiBubbles[idx].scheduleCreate!!.draftId)
                            } else {
                                resolvedDraft
                            }
                        val toolBubble =
                            ChatBubbleUi(
                                stableKey = toolStable,
                                role = "assistant",
                                content = "",
                                messageId = m.id,
                                scheduleCreate = bubbleDraft,
                            )
                        if (idx >= 0) {
                            apiBubbles[idx] = toolBubble
                        } else {
                            apiBubbles.add(toolBubble)
                        }
                    }
                }
                role.equals("user", ignoreCase = true) || role.equals("assistant", ignoreCase = true) -> {
                    val isAssistant = role.equals("assistant", ignoreCase = true)
                    // Assistant rows carrying a hidden history payload are skipped; user rows are
                    // never checked.
                    if (isAssistant && AiHistoryMapper.isHiddenHistoryPayload(content)) return@forEachIndexed
                    val msgId = m.id
                    // Inheritance needs both the same message id and the same role, ignoring case;
                    // rows without an id inherit nothing.
                    val prevBubble =
                        if (msgId != null) {
                            local.firstOrNull { ui -> ui.messageId == msgId && ui.role.equals(role, ignoreCase = true) }
                        } else {
                            null
                        }
                    // Key priority: the local bubble's key, then msg_<id>, then
                    // api_<index>_<role>.
                    val stable =
                        prevBubble?.stableKey
                            ?: if (msgId != null) {
                                "msg_$msgId"
                            } else {
                                "api_${i}_${m.role}"
                            }
                    if (isAssistant) {
                        Timber.tag("AssistantBubbleDiag")
                            .i(
                                "source=apply_rows USED={messageId=$msgId,role=$role,contentLen=${content.length}," +
                                    "contentLanguageCode=${m.contentLanguageCode},stableKey=$stable} " +
                                    "UNUSED={createTime=${m.createTime},selectedResourcesCount=${m.selectedResources?.size}} " +
                                    "preserved={scheduleQuery=${prevBubble?.scheduleQuery != null}," +
                                    "scheduleCreate=${prevBubble?.scheduleCreate != null}," +
                                    "scheduleMutation=${prevBubble?.scheduleMutation != null},turnId=${prevBubble?.turnId}}",
                            )
                    }
                    // Copying the local bubble's cards and turn id onto the refreshed text bubble
                    // keeps cards attached to a message across reloads.
                    apiBubbles.add(
                        ChatBubbleUi(
                            stableKey = stable,
                            role = m.role,
                            content = m.content,
                            messageId = m.id,
                            contentLanguageCode = m.contentLanguageCode,
                            scheduleQuery = prevBubble?.scheduleQuery,
                            scheduleCreate = prevBubble?.scheduleCreate,
                            scheduleMutation = prevBubble?.scheduleMutation,
                            turnId = prevBubble?.turnId,
                        ),
                    )
                }
                else -> {}
            }
        }
        // This count is only compared with localUserCount in the log, to flag when the API
        // returned fewer user turns than the screen holds.
        val apiUserCount = apiBubbles.count { it.role.equals("user", ignoreCase = true) }
        // Feeds only the pre-merge log. It describes each local card-only bubble, meaning one with
        // blank content and at least one card, together with its user ordinal.
        val localV2Preservable =
            local.mapIndexedNotNull { idx, ui ->
                when {
                    ui.role.equals("user", ignoreCase = true) -> {
                        null
                    }
                    ui.content.isBlank() && (ui.scheduleCreate != null || ui.scheduleQuery != null || ui.scheduleMutation != null) -> {
                        // Ordinal of the last user bubble before this card; cards before any user bubble are skipped.
                        val ord = local.take(idx).count { it.role.equals("user", ignoreCase = true) } - 1
                        // Example: local [user, card, user, card] gives ord 0 for index 1 and ord
                        // 1 for index 3; a card at index 0 gives -1 and is left out.
                        if (ord >= 0) {
                            "ord=$ord:key=${ui.stableKey}:idem=${ui.scheduleCreate?.idempotencyKey}:q=${ui.scheduleQuery != null}:m=${ui.scheduleMutation != null}"
                        } else {
                            null
                        }
                    }
                    else -> {
                        null
                    }
                }
            }
        Timber.tag("ScheduleCardDiag")
            .i(
                "applyMessageRows preMerge apiBubbles=${apiBubbles.size} apiUsers=$apiUserCount prevUsers=$localUserCount " +
                    "preservable=[${localV2Preservable.joinToString(";")}] apiUserCountLtPrev=${apiUserCount < localUserCount}",
            )
        // Preserved local cards are merged only when preservation is on; otherwise the API bubbles
        // go straight to the store merges.
        val mergedForQuery =
            if (preserveScheduleCards) {
                mergeApiBubblesWithPreservedScheduleCards(apiBubbles, local)
            } else {
                apiBubbles
            }
        // The stores are read on every call, whatever preserveScheduleCards is, so persisted cards
        // come back even when local ones are not kept.
        val queryStored = ScheduleQueryCardStore.cardsForSession(appCtx, sid)
        val withQueryRestored = mergeStoredScheduleQueryCards(mergedForQuery, queryStored)
        val mutationStored = ScheduleMutationCardStore.cardsForSession(appCtx, sid)
        // Each store merge takes the previous merge's output, in the order query, mutation,
        // create.
        val withMutationRestored = mergeStoredScheduleMutationCards(withQueryRestored, mutationStored)
        val createStored = ScheduleCreateCardStore.cardsForSession(appCtx, sid)
        val withCreateRestored = mergeStoredScheduleCreateCards(withMutationRestored, createStored)
        val restoredForLiveTrailingMerge = withCreateRestored
        // Handoff cards are applied after all stored cards, on the fully restored list.
        val withHandoff =
            if (voiceHandoff.isNullOrEmpty()) {
                restoredForLiveTrailingMerge
            } else {
                mergeScheduleCardsByUserOrdinal(restoredForLiveTrailingMerge, voiceHandoff)
            }
        // History 返回的 assistant 空气泡可能滞后于本地实时气泡；若本地仍有正文且 API 未覆盖，则保留本地全文。
        val merged =
            preserveLocalTrailingAssistantAnswerIfMissingFromApi(prevMessages, withHandoff)
        // Logs where each create card ended up, plus the sorted keys of the three stored card maps
        // for the session.
        Timber.tag("ScheduleCardDiag")
            .i(
                "applyMessageRows postMerge merged=${merged.size} createCards=[" +
                    merged.mapIndexedNotNull { idx, ui ->
                        ui.scheduleCreate?.let { "${idx}:${ui.stableKey}:${it.idempotencyKey}" }
                    }.joinToString(",") +
                    "] storedQueryOrds=${queryStored.keys.sorted()} storedMutationOrds=${mutationStored.keys.sorted()} " +
                    "storedCreateOrds=${createStored.keys.sorted()}",
            )
        // The merged list is wrapped for the caller, which applies it.
        return PreparedHistoryBubbles(merged)
    }

    /*
     * Holds the assistant chat screen state in one MutableStateFlow and turns server message rows into
     * chat bubbles. applyMessageRows is the main path. If the rows match the last fingerprint, it
     * skips the work. Otherwise it merges the rows with the previous bubble snapshot and any one-shot
     * voice schedule-card handoff. It then publishes the result together with the current TTS keys and
     * records a new fingerprint. Last, it sends a warm transcript and message-id entries to caches and
     * runs follow-up work off the main thread.
     */
    /**
     * History jobs are cancelled first, so neither can apply rows while streaming, TTS and the
     * audio queue are being shut down.
     */
    override fun onCleared() {
        historyRemainingJob?.cancel()
        historyRemainingJob = null
        olderHistoryLoadJob?.cancel()
        olderHistoryLoadJob = null
        abortStream()
        stopAssistantTts(reason = "viewmodel_cleared")
        autoStreamTtsClient.disconnect()
        audioQueueManager.clear()
        super.onCleared()
    }

    private fun applyMessageRows(
        rows: List<MessageList>,
        preserveScheduleCards: Boolean,
        hist: String,
        sid: String,
        conversation: List<AiChatSelectedResourceResp>?,
        /** 写入后期望聚焦的消息；null 则沿用当前 state */
        scrollToMessageIdAfterLoad: Long? = null,
    ) {
        // On a fingerprint match, only the conversation resources are refreshed. Messages, scroll
        // target and fingerprint stay as they are, and the pending handoff is not consumed,
        // because clearing it comes after this return.
        if (trySkipApplySameFingerprint(sid, rows, "sync_apply", scrollToMessageIdAfterLoad)) {
            conversation?.let { conv ->
                AssistantVoiceResourceCache.rememberSelectedResourceTitles(conv)
                setConversationResources(conv.map { it.toSubmitRef() })
            }
            return
        }
        // Taken before the merge, so it is both the base for merging and the old list that TTS
        // keys are mapped from.
        val previousSnapshot = _uiState.value.messages
        val handoff = pendingVoiceScheduleCardsHandoff
        // Cleared before merging, so each voice handoff reaches at most one merge.
        pendingVoiceScheduleCardsHandoff = null
        val prepared = prepareMergedBubblesFromRows(rows, preserveScheduleCards, sid, previousSnapshot, handoff)
        val merged = prepared.merged
        if (conversation != null) {
            AssistantVoiceResourceCache.rememberSelectedResourceTitles(conversation)
            setConversationResources(conversation.map { it.toSubmitRef() })
            Timber.tag("AssistantChatVM").i(
                "applyMessageRows conversation.selectedResources count=${conversationResources.size} session=$sid",
            )
        }
        // Runs before the update, so the published TTS keys refer to bubbles in merged rather than
        // the old snapshot.
        rematerializeTtsKeysAfterReload(previousSnapshot, merged)

        val sessionIdSnapshot = sid
        _uiState.update {
            it.copy(
                messages = merged,
                conversationSelectedResources = conversationResources,
                scrollToMessageId = scrollToMessageIdAfterLoad ?: it.scrollToMessageId,
                ttsPreparingAssistantKey = ttsPreparingAssistantKey,
                ttsPlayingAssistantKey = ttsPlayingAssistantKey,
            )
        }

        // Written only after the state is published, so a later skip means this exact list already
        // reached _uiState.
        lastAppliedHistoryFingerprint = historyRowsFingerprint(sid, rows)

        // A blank hist falls back on chatType, compared case-insensitively: with hist "" and
        // chatType "Voice" the source is "ai_voice"; any other chat type gives "ai_chat".
        val warmSource = hist.ifBlank {
            if (_uiState.value.chatType.equals("voice", true)) {
                "ai_voice"
            } else {
                "ai_chat"
            }
        }
        val continuedHist = ContinuedHistoryMapper.fromChatBubbles(merged)
        // An empty bubble list records no warm transcript.
        if (continuedHist.isNotEmpty()) {
            AiChatVoiceContinuityHandoff.rememberWarmTranscript(
                conversationId = sessionIdSnapshot,
                historySourceType = warmSource,
                chatType = _uiState.value.chatType,
                messages = continuedHist,
            )
        }
        // Bubbles without a messageId are dropped, so three bubbles with one null id give two
        // cache entries.
        val continuedMessageIdEntries = merged.mapNotNull { bubble ->
            val messageId = bubble.messageId ?: return@mapNotNull null
            AiChatMessageIdCache.Entry(
                sessionId = sessionIdSnapshot,
                role = bubble.role,
                content = bubble.content,
                messageId = messageId,
            )
        }
        // (是否用户消息, 内容) 对，交给后台的后续处理。
        val followUpMessages = merged.map { bubble ->
            bubble.role.equals("user", ignoreCase = true) to bubble.content
        }
        // This fallback is always "ai_chat", even in voice chat, unlike warmSource above.
        val followUpChatType = hist.ifBlank { "ai_chat" }
        // The entries and the message pairs are built before these launches, so the background
        // coroutines only read finished lists and never the state flow.
        viewModelScope.launch(Dispatchers.IO) {
            AiChatMessageIdCache.rememberAll(appCtx, continuedMessageIdEntries)
        }
        viewModelScope.launch(Dispatchers.Default) {
            analyzeAssistantChatBubbles(followUpChatType, sessionIdSnapshot, followUpMessages)
        }
    }

    /**
     * Moves the request onto the IO dispatcher; the caller gets the Result when the coroutine
     * resumes.
     */
    suspend fun transcribeAudio(file: File): Result<String> = withContext(Dispatchers.IO) {
        transcribeAudioStt(file, this@AssistantChatViewModel)
    }

    internal fun showToast(message: String) {
        // Main.immediate shows the toast at once when already on the main thread, and otherwise
        // posts it there.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ToastUtils.showShort(appCtx, message)
        }
    }

    internal data class HistoryIdentity(
        val sourceType: String,
        val conversationId: String,
    )

    /** [prepareMergedBubblesFromRows] 的结果。 */
    private data class PreparedHistoryBubbles(
        val merged: List<ChatBubbleUi>,
    )

    private data class RegenerateRequestHints(
        val prefix: List<ChatBubbleUi>,
        val assistantOrdinal: Int,
        val hintMessageId: Long?,
        val hintContent: String,
        val hintStableKey: String,
        val precedingUserMessageId: Long?,
    )
}


private fun missingOlderRows(
    existingRows: List<MessageList>,
    fullRows: List<MessageList>
): List<MessageList> {
    // Duplicate keys collapse in the set, and a lookup does not scan the list.
    val existingKeys = existingRows.mapTo(HashSet()) { assistantMessageRowKey(it) }
    return fullRows.filter { assistantMessageRowKey(it) !in existingKeys }
}

/** 把本批中尚未展示的旧消息放到已有消息之前；本批都已展示时返回空列表。 */
private fun mergeMissingOlderRows(existingRows: List<MessageList>, chunk: List<MessageList>): List<MessageList> {
    val existingKeys = existingRows.mapTo(HashSet()) { assistantMessageRowKey(it) }
    val olderRows = chunk.filter { assistantMessageRowKey(it) !in existingKeys }
    if (olderRows.isEmpty()) return emptyList()
    // Chunk rows go first in chunk order, so chunk A,D with existing B,C becomes A,D,B,C.
    return olderRows + existingRows
}

/** Rows with a server id are keyed by it, as bubbles are ("msg_<id>"); others by role and content. */
private fun assistantMessageRowKey(row: MessageList): String =
    row.id?.let { "msg_$it" } ?: "${row.role.trim().lowercase()}|${row.content}"
