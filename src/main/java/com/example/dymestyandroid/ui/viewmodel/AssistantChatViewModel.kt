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
import com.example.dymestyandroid.ai.realtime.RealtimeVoiceSessionManager
import com.example.dymestyandroid.analytics.AssistantAnalytics
import com.example.dymestyandroid.api.AiChatStreamController
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aichat.assistantOrdinalInConversation
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.components.assistant.resourceKey
import com.example.dymestyandroid.utils.AudioQueueManager
import com.example.dymestyandroid.utils.AutoStreamTtsClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class AssistantChatViewModel(app: Application) : AndroidViewModel(app) {
    private val appCtx: Context = app.applicationContext
    private val repository = AiChatRepository()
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
                    _uiState.value.messages.assistantOrdinalInConversation(key)?.let { ord ->
                        AssistantAnalytics.logConversation(
                            ctx = appCtx,
                            event = "tts_play",
                            extra = mapOf("message_index" to ord.toString()),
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
    private var lastAppliedHistoryFingerprint: String? = null

    /** resume 路径：沿用已有 sessionId 续聊，切换资源时不清空会话 */
    private var resumeWithoutCreate: Boolean = false

    private var suppressStreamTextForScheduleQuery: Boolean = false
    private var receivedQueryScheduleThisStream: Boolean = false

    private var streamGeneration: Long = 0L

    private var latestOpenGeneration: Long = 0L

    private var locationFlowGeneration: Long = 0L
    private var locationPromptTtsActive: Boolean = false
    private var locationRequiredPromptText: String? = null
    private var pendingLocationAssistantKey: String? = null
    private var pendingLocationContextId: String? = null
    private var pendingLocationRequestId: String? = null
    private var pendingAutoResumeLatestHistory: Boolean = false
    private var pendingVoiceScheduleCardsHandoff: Map<Int, List<ChatBubbleUi>>? = null

    private var preferBlankNewSession: Boolean = false

    /**
     * The fields from here to streamTtsFinished describe the current streamed reply.
     * resetStreamTtsBuffer resets them all together for each new assistant key.
     */
    private var streamTtsCaptureStarted: Boolean = false
    private val streamTtsRaw = StringBuilder()
    private var streamTtsSentCharCount: Int = 0
    private var streamTtsLang: String? = null
    private var streamTtsRequireLocaleMatch: Boolean = false
    private var streamTtsSawRegionalProtocol: Boolean = false
    private var streamTtsStoppedForProtocol: Boolean = false
    private var streamTtsAssistantKey: String? = null
    private var streamTtsFinished: Boolean = false
    /**
     * These two keys are written by publishTtsKeys, which also copies them into uiState.
     * rematerializeTtsKeysAfterReload rewrites all three TTS key fields directly, without updating
     * uiState.
     */
    private var ttsPreparingAssistantKey: String? = null
    private var ttsPlayingAssistantKey: String? = null
    private var historyRemainingJob: Job? = null
    private var pendingAnchorMessageId: Long? = null

    /**
     * Older-history cursors; resetOlderHistoryPagination sets both back to 0.
     */
    internal var nextLocalOlderOffset: Int = 0
    internal var nextRemoteOlderPage: Int = 0
    internal var userAskOrdinalInSession: Int = 0
    private var olderHistoryLoadJob: Job? = null

    /**
     * All UI state changes go through update with copy, so concurrent writers each apply their
     * change to the latest value.
     */
    private val _uiState = MutableStateFlow(AssistantChatUiState())
    val uiState: StateFlow<AssistantChatUiState> = _uiState.asStateFlow()

    /**
     * With no replay, effects emitted while nothing collects are lost. The 8 extra buffer slots
     * let tryEmit succeed and emitters avoid suspending while a slow collector falls up to 8
     * values behind.
     */
    private val _effects = MutableSharedFlow<AssistantChatEffect>(extraBufferCapacity = 8)
    val effects = _effects.asSharedFlow()

    internal var conversationResources: List<RealtimeVoiceSelectedResource> = emptyList()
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
    private fun setConversationResources(resources: List<RealtimeVoiceSelectedResource>) {
        conversationResources = resources
        _uiState.update { it.copy(conversationResources = resources) }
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
    fun conversationResourceKeys(): Set<String> = conversationResources.map(::resourceKey).toSet()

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
            _uiState.value.messages.assistantOrdinalInConversation(k)?.let { ord ->
                AssistantAnalytics.logConversation(
                    ctx = appCtx,
                    event = "tts_stop",
                    extra = mapOf("message_index" to ord.toString()),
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
    }

    /**
     * These fields identify whose older history is being paged; resetOlderHistoryPagination clears
     * them to empty strings.
     */
    internal var olderHistoryUserId: String = ""
    internal var olderHistorySourceType: String = ""
    internal var olderHistoryConversationId: String = ""

}
