/*
 * Holds the assistant chat screen's state and the helpers that reconcile loaded history with it.
 * UI state lives in a state flow, one-off toasts go out through a shared flow, and a generation
 * counter lets history sync work check whether it is still current. Identity resolution can
 * rewrite the session, chat type and source type that later sync checks compare against.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.data.aihistory.AiConversationHistoryRepository
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import timber.log.Timber

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "AssistantChatVM"
    }

    /**
     * A history sync captures this value and compares it later; a mismatch means its results no
     * longer apply.
     */
    private var streamGeneration: Long = 0L
    private val _uiState = MutableStateFlow(AssistantChatUiState())
    /**
     * With no replay or buffer, emit suspends until current collectors take the effect, and an
     * effect emitted with no collector is dropped.
     */
    private val _effects = MutableSharedFlow<AssistantChatEffect>()

    /**
     * The session id is trimmed before comparing, but the passed conversation id is compared
     * exactly as given.
     */
    private fun isHistorySyncActive(expectedGeneration: Long, conversationId: String): Boolean =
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

    private fun applyHistoryIdentityUpdate(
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
                    sourceType = resolvedSourceType,
                )
            }
            Timber.tag(TAG).i("reloadMessages identity updated $requestSourceType/$requestConversationId → $resolvedSourceType/$resolvedConversationId")
        }
        return HistoryIdentity(
            sourceType = resolvedSourceType,
            conversationId = resolvedConversationId,
        )
    }

    private fun currentHistoryRowsFromUi(): List<MessageList> =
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
    private fun mergeLatestPageIntoExisting(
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

}
