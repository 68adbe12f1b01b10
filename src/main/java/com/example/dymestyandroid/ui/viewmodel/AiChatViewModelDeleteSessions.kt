/*
 * Deletes a batch of chat sessions by grouping them by chat type and sending one delete call per
 * group off the main thread. For each group that succeeds, its attachments and cached HTML are
 * cleared, and only the ids of successful groups are then dropped from the session list in UI
 * state. A failed group only raises a snackbar. If the open session was among the deleted ones,
 * the chat is cleared and a new session is started.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AiChatViewModelDeleteSessions(
    private val items: Collection<SessionList>,
    private val model: AiChatViewModel,
) {
    suspend operator fun invoke() {
        // Duplicate session ids are dropped so the same id is never sent twice in one request.
        val uniqueItems = items.distinctBy { it.sessionId }
        val activeId = model._uiState.value.activeSessionId.trim()
        // Sessions are deleted per chat type; a blank type falls back to the current one.
        val groups = linkedMapOf<String, MutableList<SessionList>>()
        for (s in uniqueItems) {
            val ct = s.chatType.trim().ifBlank { model.getChatTypeForApi() }
            groups.getOrPut(ct) { mutableListOf() }.add(s)
        }
        var anyOk = false
        val removed = mutableSetOf<String>()
        var reload = false
        for ((ct, group) in groups) {
            val ids = group.map { it.sessionId }
            // An exception from the repository counts as a failure for this group only, and later
            // groups are still tried.
            val ok = withContext(Dispatchers.IO) {
                try {
                    model.repository.deleteSessions(ids, ct)
                } catch (_: Throwable) {
                    false
                }
            }
            if (!ok) {
                model.emitSnackbar(model.appCtx.getString(R.string.ai_chat_delete_sessions_failed))
                continue
            }
            anyOk = true
            removed.addAll(ids)
            withContext(Dispatchers.IO) {
                for (id in ids) {
                    model.deleteChatAttachmentsForSession(id)
                    model.derivedHtmlCache.remove(id)
                }
            }
            if (activeId in ids) {
                reload = true
            }
        }
        // If every group failed, the UI state and the session list stay untouched.
        if (!anyOk) return
        model.setState { st ->
            val remaining = st.sessionItems.filter { it.sessionId !in removed }
            st.copy(sessionItems = remaining, sessionTotal = remaining.size)
        }
        model.loadSessionListOnly()
        if (reload) {
            model.setState { it.copy(activeSessionId = "", messages = emptyList(), isStreaming = false) }
            model.startNewChatSession(false)
        }
    }

}
