/*
 * Creates a new chat session on the server and switches the UI to it, rolling back to the caller's
 * saved snapshot if creation fails. A result that arrives after sessionGeneration has changed is
 * dropped. On success the new row leads the list, and the list is saved locally along with empty
 * messages and the last opened session.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class StartNewChatSessionJob(
    private val generation: Int,
    private val model: AiChatViewModel,
    private val rid: Long,
    private val previousSid: String,
    private val previousChatType: String,
    private val previousMessages: List<ChatBubbleUi>,
    private val previousItems: List<SessionList>,
    private val previousTotal: Int,
) {
    suspend operator fun invoke() {
        val resp = withContext(Dispatchers.IO) {
            CreateSessionRequest(model, rid)()
        }
        // A newer session action has changed sessionGeneration, so this stale result must not
        // overwrite the state.
        if (generation != model.sessionGeneration) return

        // A null response, a non-200 code or missing data all restore the snapshot taken before
        // the request.
        if (resp == null || resp.code != 200 || resp.data == null) {
            if (generation != model.sessionGeneration) return
            model.preferBlankNewSession = false
            model.setState {
                copy(
                    currentSessionId = previousSid,
                    currentChatType = previousChatType,
                    messages = previousMessages,
                    showNewChatPlaceholder = false,
                    isLoading = false,
                    sessionItems = previousItems,
                    sessionListTotalElements = previousTotal,
                )
            }
            // A non-blank server message is preferred for the toast; otherwise the generic
            // open-failed string is shown.
            val apiMsg = resp?.message?.takeIf { it.isNotBlank() }
            model.showToast(apiMsg ?: model.appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return
        }

        val data = resp.data!!
        val newSid = data.sessionId.trim()
        // A blank session id is also treated as failure, but this path leaves
        // showNewChatPlaceholder unchanged.
        if (newSid.isEmpty()) {
            model.preferBlankNewSession = false
            model.setState {
                copy(
                    currentSessionId = previousSid,
                    currentChatType = previousChatType,
                    messages = previousMessages,
                    isLoading = false,
                    sessionItems = previousItems,
                    sessionListTotalElements = previousTotal,
                )
            }
            model.showToast(model.appCtx.getString(R.string.record_detail_ai_chat_open_failed))
            return
        }

        // A blank chat type falls back to "recording" for both the new row and the store key.
        val ctFinal = model.getChatTypeForApi().trim().ifBlank { "recording" }
        val newRow = SessionList(
            sessionId = newSid,
            title = "",
            chatType = ctFinal,
            recordId = rid.toInt(),
            updatedAt = "",
        )
        // The new row comes first, followed by the existing items minus any with the same id, so
        // the id appears only once.
        val merged = buildList {
            add(newRow)
            model._uiState.value.sessionItems.filter { it.sessionId != newSid }.forEach { add(it) }
        }
        // The total grows by one but never falls below the list length; for example, an old total
        // of 0 with 3 merged rows gives 3.
        model.setState {
            copy(
                currentSessionId = newSid,
                currentChatType = ctFinal,
                messages = emptyList(),
                showNewChatPlaceholder = false,
                isLoading = false,
                isHistoryLoading = false,
                sessionItems = merged,
                sessionListTotalElements = maxOf(sessionListTotalElements + 1, merged.size),
                sessionListError = "",
            )
        }
        withContext(Dispatchers.IO) {
            ReplaceSessionsJob(model, ctFinal, rid, merged)()
        }
        model.persistMessagesToLocal(newSid, emptyList())
        model.persistLastOpenedSession()
    }
}
