/*
 * Keeps the AI chat session list in UI state and mirrors each change into a local session store
 * keyed by chat type and business id. A server list replaces the local one through
 * AiChatSessionMerge, and a newly created session is put at the head as a placeholder row. Each
 * state update is followed by a store write on the IO dispatcher, and a failed write is swallowed,
 * so the UI state stays as set.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.data.aichat.AiChatRepository
import com.example.dymestyandroid.data.aichat.AiChatSessionMerge
import com.example.dymestyandroid.data.aichat.AiChatSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class AiChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = getApplication<Application>()
    private val repository = AiChatRepository()

    private val _uiState = MutableStateFlow(AiChatUiState())
    /**
     * When true, a server list that lacks the active session keeps the local row for it.
     */
    private var preferBlankNewSession = false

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
                businessId = maxOf(resolvedBusinessId.toInt(), 0),
                updateTime = "",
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
                activeChatType = ct,
            )
        }
        return sid
    }

}
