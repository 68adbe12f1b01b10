/*
 * Holds the assistant chat screen state in one MutableStateFlow and turns server message rows into
 * chat bubbles. applyMessageRows is the main path. If the rows match the last fingerprint, it
 * skips the work. Otherwise it merges the rows with the previous bubble snapshot and any one-shot
 * voice schedule-card handoff. It then publishes the result together with the current TTS keys and
 * records a new fingerprint. Last, it sends a warm transcript and message-id entries to caches and
 * runs follow-up work off the main thread.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.ai.continuity.AiChatVoiceContinuityHandoff
import com.example.dymestyandroid.ai.continuity.ContinuedHistoryMapper
import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.api.RealtimeVoiceSelectedResource
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.components.assistant.AssistantVoiceResourceCache
import com.example.dymestyandroid.ui.components.assistant.toSubmitRef
import com.example.dymestyandroid.utils.ToastUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Application context, used for toasts and the background message-id cache write; it is not
     * tied to any one screen.
     */
    private val appCtx = application.applicationContext

    /** 语音模式交接过来的日程卡片；下一次 [applyMessageRows] 取用一次后清空。 */
    private var pendingVoiceScheduleCardsHandoff: Map<Int, List<ChatBubbleUi>>? = null

    private val _uiState = MutableStateFlow(AssistantChatUiState())
    /**
     * Kept so onCleared can cancel the loading of the remaining history.
     */
    private var historyRemainingJob: Job? = null

    private var olderHistoryLoadJob: Job? = null

    /**
     * Set through setConversationResources and copied into the published state on every
     * non-skipped apply.
     */
    private var conversationResources: List<RealtimeVoiceSelectedResource> = emptyList()

    /**
     * Both TTS keys are copied into the published state on each apply, after
     * rematerializeTtsKeysAfterReload has had a chance to change them.
     */
    private var ttsPlayingAssistantKey: String? = null
    private var ttsPreparingAssistantKey: String? = null

    /**
     * 最近一次 [applyMessageRows] 写入的历史指纹；
     * 再次收到完全相同的 list 时由 [trySkipApplySameFingerprint] 略过合并与 `_uiState`。
     */
    private var lastAppliedHistoryFingerprint: String? = null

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
        getAutoStreamTtsClient().disconnect()
        getAudioQueueManager().clear()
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
                setConversationResources(conv.map { toSubmitRef(it) })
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
            setConversationResources(conversation.map { toSubmitRef(it) })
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
                conversationResources = conversationResources,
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
                sessionId = sessionIdSnapshot,
                sourceType = warmSource,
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
            applyMessageRowsFollowUp(followUpChatType, sessionIdSnapshot, followUpMessages)
        }
    }

    /**
     * Moves the request onto the IO dispatcher; the caller gets the Result when the coroutine
     * resumes.
     */
    suspend fun transcribeAudio(file: File): Result<String> = withContext(Dispatchers.IO) {
        transcribeAudioRequest(file, this@AssistantChatViewModel)
    }

    private fun showToast(message: String) {
        // Main.immediate shows the toast at once when already on the main thread, and otherwise
        // posts it there.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            ToastUtils.showShort(appCtx, message)
        }
    }

    companion object
    private data class HistoryIdentity(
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
