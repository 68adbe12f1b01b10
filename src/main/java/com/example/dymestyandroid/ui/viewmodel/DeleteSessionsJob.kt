/*
 * Deletes a batch of chat sessions remotely and locally, one group per chat type, then updates the
 * view model. Only groups whose remote delete succeeds are cleared locally and dropped from the
 * list. After any success the list reloads, and if the active session was deleted the chat resets
 * and a new one starts.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.SessionList
import com.example.dymestyandroid.data.aichat.AiChatMessageStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteSessionsJob(
        private val items: Collection<SessionList>,
        private val viewModel: AiChatViewModel
    ) {
        suspend fun run() {
            // The set keeps only the first item per session id, so for ids a, a, b, two items
            // reach grouping.
            val seen = HashSet<String>()
            val unique =
                items.filter { s -> seen.add(s.sessionId) }

            val activeId =
                viewModel._uiState.value.activeSessionId.trim()

            val deletedIds = mutableSetOf<String>()
            // Items with a blank chat type use the view model's getChatTypeForApi(), so they join the
            // group of that type.
            val byType = unique.groupBy { s ->
                s.chatType.trim().ifBlank {
                    viewModel.getChatTypeForApi()
                }
            }

            var anyDeleted = false
            var deletedActiveSession = false

            for ((chatType, group) in byType) {
                val ids = group.map { it.sessionId }

                val apiOk = withContext(Dispatchers.IO) {
                    deleteRemote(viewModel, ids, chatType)
                }

                // A failed group shows a toast, but the loop goes on and later groups are still
                // tried.
                if (!apiOk) {
                    viewModel.showToast(
                        viewModel.appCtx.getString(
                            R.string.ai_chat_delete_sessions_failed
                        )
                    )
                } else {
                    deletedIds.addAll(ids)

                    withContext(Dispatchers.IO) {
                        clearLocalSessions(ids, viewModel)
                    }
                    anyDeleted = true

                    if (activeId in ids) {
                        deletedActiveSession = true
                    }
                }
            }

            // State is left alone when the input was empty or every group failed.
            if (!anyDeleted) return

            // Filtering the current list drops the deleted ids and keeps sessionListTotalElements equal to the
            // remaining size.
            viewModel.setState { current ->
                val remaining = current.sessionItems
                    .filter { session ->
                        session.sessionId !in deletedIds
                    }
                current.copy(
                    sessionItems = remaining,
                    sessionListTotalElements = remaining.size
                )
            }

            viewModel.loadSessionListOnly(null, false)

            // 当前会话已被删除时重置并开启新会话
            if (deletedActiveSession) {
                viewModel.setState { current ->
                    current.copy(
                        activeSessionId = "",
                        uiMessages = emptyList(),
                        streaming = false
                    )
                }
                viewModel.startNewChatSession(
                    blockIfAlreadyNew = false
                )
            }
        }
    }

/** Deletes one chat type's group of sessions on the server; any failure is reported as false. */
private suspend fun deleteRemote(viewModel: AiChatViewModel, ids: List<String>, chatType: String): Boolean =
    AiChatViewModelDeleteSessionsOk(viewModel, ids, chatType)()

/** Drops the locally stored messages of the deleted sessions; a failed delete is ignored. */
private suspend fun clearLocalSessions(ids: List<String>, viewModel: AiChatViewModel) {
    for (id in ids) {
        runCatching { AiChatMessageStore.delete(viewModel.appCtx, id) }
    }
}
