/*
 * Creates a new chat session for the recording rid and switches the UI to it, persisting the
 * result once it succeeds. The caller passes gen plus the session, messages and list it had
 * before, so this body can restore them if creation fails. The generation check after the network
 * call drops results that arrive after sessionGeneration has changed. On success the new session
 * row is put first in the list, its messages are emptied, and the list, the empty messages and the
 * last opened session are persisted.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AiChatViewModel.startNewChatSessionBody(
    gen: Int,
    rid: Long,
    savedSessionId: String,
    savedChatType: String?,
    savedMessages: List<ChatBubbleUi>,
    savedSessionItems: List<SessionList>,
    savedSessionListTotal: Int,
) {
    // An exception from createSession becomes null, so it takes the same rollback path as a
    // non-200 response.
    val res = withContext(Dispatchers.IO) {
        runCatching { repository.createSession(getChatTypeForApi(), rid) }.getOrNull()
    }
    // Ignores a stale result so it cannot overwrite a session chosen while the request was
    // running.
    if (gen != sessionGeneration) return

    // On failure, roll back to the session, messages and list captured before the request, and
    // prefer the server's message for the toast.
    if (res == null || res.code != 200 || res.data == null) {
        if (gen != sessionGeneration) return
        preferBlankNewSession = false
        setState {
            it.copy(
                activeSessionId = savedSessionId,
                effectiveChatType = savedChatType,
                uiMessages = savedMessages,
                creatingSession = false,
                sessionItems = savedSessionItems,
                sessionListTotalElements = savedSessionListTotal,
            )
        }
        val err = res?.message?.takeIf { it.isNotBlank() }
            ?: appCtx.getString(R.string.record_detail_ai_chat_open_failed)
        showToast(err)
        return
    }

    // data is non-null here because the branch above returns otherwise; a blank session id is
    // still handled as a failure.
    val newSid = res.data!!.sessionId.trim()
    if (newSid.isEmpty()) {
        preferBlankNewSession = false
        setState {
            it.copy(
                activeSessionId = savedSessionId,
                effectiveChatType = savedChatType,
                uiMessages = savedMessages,
                creatingSession = false,
                sessionItems = savedSessionItems,
                sessionListTotalElements = savedSessionListTotal,
            )
        }
        showToast(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
        return
    }

    // A blank chat type is stored as "recording" for both the new row and the state.
    val usedChatType = getChatTypeForApi().trim().ifBlank { "recording" }
    val newRow = SessionList(
        sessionId = newSid,
        title = "",
        chatType = usedChatType,
        audioRecordId = rid.toInt(),
        lastMessageAt = "",
    )
    // Removes any existing row with the same id so the new session appears once, at the top.
    val newItems = listOf(newRow) + _uiState.value.sessionItems.filter { it.sessionId != newSid }
    // The total grows by one but never falls below the loaded row count, e.g. a total of 0 with 4
    // items gives 4, and a total of 5 with 3 items gives 6.
    setState {
        it.copy(
            activeSessionId = newSid,
            effectiveChatType = usedChatType,
            uiMessages = emptyList(),
            creatingSession = false,
            sessionItems = newItems,
            sessionListTotalElements = maxOf(it.sessionListTotalElements + 1, newItems.size),
        )
    }

    // The updated list is handed to ReplaceSessionsJob on the IO dispatcher before the empty
    // message list and last opened session are persisted.
    withContext(Dispatchers.IO) {
        ReplaceSessionsJob(this@startNewChatSessionBody, usedChatType, rid, newItems)()
    }
    persistMessagesToLocal(newSid, emptyList())
    persistLastOpenedSession()
}
