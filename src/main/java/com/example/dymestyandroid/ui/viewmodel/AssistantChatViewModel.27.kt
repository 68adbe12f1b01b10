/*
 * Holds assistant chat state and loads history rows into it. Each apply first asks
 * trySkipApplySameFingerprint whether to skip the rebuild; when it does, only the conversation
 * resources are refreshed. Otherwise bubbles are merged on Default, then published to state with
 * the TTS keys on the main thread. Saving history and caching message IDs run as viewModelScope
 * jobs that the caller does not wait for.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.api.AiChatSelectedResourceResp
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.storage.AiChatMessageIdCache
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.components.assistant.toSubmitRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {
    private val appCtx: Context get() = getApplication<Application>()
    private val _uiState = MutableStateFlow(AssistantChatUiState())

    /** 语音日程卡交接数据：下一次应用历史时取出并清空。 */
    private var pendingVoiceScheduleCardsHandoff: Map<Int, List<ChatBubbleUi>>? = null

    /**
     * Keys of the assistant bubbles whose TTS is being prepared or played. They are read after the
     * merge and passed to updateChatState.
     */
    private var ttsPreparingAssistantKey: String? = null
    private var ttsPlayingAssistantKey: String? = null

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
                    publishConversationResources(conversationSelectedResources)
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
                ).also { rematerializeTtsKeysAfterReload(prev, it.merged) } to historyRowsFingerprint(sid, rows)
            }
        val merged = prepared.merged
        // These are read after rematerializeTtsKeysAfterReload has run against the new bubbles, so
        // any change it made is the one published.
        val prep = ttsPreparingAssistantKey
        val play = ttsPlayingAssistantKey
        withContext(Dispatchers.Main.immediate) {
            updateChatState(resourceUi, sid, fp, scrollToMessageId, merged, prep, play)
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
                        conversationId = sid,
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
            saveHistoryBubbles(
                selectedResourcesSubmit = conversationSelectedResources,
                displayMessages = merged,
                sid = sid,
                hist = resolvedHist,
                chatType = ct,
                trailingHist = saveHist,
                persistBubbleSequence = pairs,
            )
        }
        viewModelScope.launch(Dispatchers.IO) {
            AiChatMessageIdCache.rememberAll(appCtx, idEntries)
        }
    }

}
