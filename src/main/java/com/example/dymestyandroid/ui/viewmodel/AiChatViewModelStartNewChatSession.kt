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
    savedChatType: String,
    savedMessages: List<ChatBubbleUi>,
    savedSessionItems: List<SessionList>,
    savedSessionListTotal: Int,
) {
    val res = withContext(Dispatchers.IO) {
        requestNewSession(includeRecordId = rid)
    }
    // A newer session action bumped the generation while this request ran; drop this result so it
    // cannot overwrite that action's state.
    if (gen != sessionGeneration) return

    // On failure, roll back to the session, messages and list captured before the request, and
    // prefer the server's message for the snackbar.
    if (res == null || res.code != 200 || res.data == null) {
        if (gen != sessionGeneration) return
        preferBlankNewSession = false
        setState {
            it.copy(
                currentSessionId = savedSessionId,
                chatType = savedChatType,
                messages = savedMessages,
                isSending = false,
                isFetchingSessionMessages = false,
                sessionItems = savedSessionItems,
                sessionListTotalElements = savedSessionListTotal,
            )
        }
        val err = res?.message?.takeIf { it.isNotBlank() }
            ?: appCtx.getString(R.string.record_detail_ai_chat_open_failed)
        emitSnackbar(err)
        return
    }

    // The id is trimmed; a blank id is treated as a failed open and rolls back the same way.
    val newSid = res.data!!.sessionId.trim()
    if (newSid.isEmpty()) {
        preferBlankNewSession = false
        setState {
            it.copy(
                currentSessionId = savedSessionId,
                chatType = savedChatType,
                messages = savedMessages,
                isFetchingSessionMessages = false,
                sessionItems = savedSessionItems,
                sessionListTotalElements = savedSessionListTotal,
            )
        }
        emitSnackbar(appCtx.getString(R.string.record_detail_ai_chat_open_failed))
        return
    }

    val usedChatType = chatTypeForApi.trim().ifBlank { "recording" }
    val newRow = SessionList(
        sessionId = newSid,
        title = "",
        chatType = usedChatType,
        recordId = rid.toInt(),
        createTime = "",
    )
    // The new session goes first, and any row already holding that id is removed so it is never
    // listed twice.
    val newItems = listOf(newRow) + _uiState.value.sessionItems.filter { it.sessionId != newSid }
    // The total grows by one but never drops below the loaded rows. For example, total 3 with 5
    // rows gives 5.
    setState {
        it.copy(
            currentSessionId = newSid,
            chatType = usedChatType,
            messages = emptyList(),
            isSending = false,
            isFetchingSessionMessages = false,
            isLoadingOlderMessages = false,
            sessionItems = newItems,
            sessionListTotalElements = maxOf(it.sessionListTotalElements + 1, newItems.size),
            pendingOpenSessionId = "",
        )
    }

    // Persist only after the UI shows the new session; the empty message list and last-opened id
    // are saved after the new session list.
    withContext(Dispatchers.IO) {
        persistNewSession(usedChatType, rid, newItems)
    }
    persistMessagesToLocal(newSid, emptyList())
    persistLastOpenedSession()
}
