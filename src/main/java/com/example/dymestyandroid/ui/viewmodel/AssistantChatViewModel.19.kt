/*
 * Keeps the chat screen state in a state flow and records each schedule change draft in two
 * persistent stores, using the application context. persistSelecting writes a SELECTING record
 * under the draft's idempotency key, and persistMutationTerminal later writes a final status and
 * receipt under that same key. rememberScheduleMutationCard stores updated or removed drafts
 * against the current session and the latest user turn. patchScheduleMutation replaces the draft
 * inside whichever chat entries carry its id.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.dymestyandroid.ai.realtime.CalendarWorkflowReceipt
import com.example.dymestyandroid.ai.realtime.ScheduleMutationCardStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.ScheduleMutationIdempotencyStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationScope
import com.example.dymestyandroid.ai.realtime.ScheduleMutationStatus
import com.example.dymestyandroid.ai.realtime.encodeScheduleMutationDraft
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {
    private val appCtx = application.applicationContext
    private val _uiState = MutableStateFlow(AssistantChatUiState())

    private fun persistMutationTerminal(
        draft: ScheduleMutationDraft,
        sessionId: String,
        scope: ScheduleMutationScope,
        recordStatus: ScheduleMutationIdempotencyStore.RecordStatus,
        receipt: CalendarWorkflowReceipt
    ) {
        // The action goes in as the lowercased enum name, and the scope is the caller's argument
        // rather than the draft's resolved scope.
        ScheduleMutationIdempotencyStore.put(
            appCtx,
            draft.idempotencyKey,
            ScheduleMutationIdempotencyStore.Record(
                status = recordStatus,
                action = draft.action.name.lowercase(),
                itemKeys = draft.selectedItemKeys,
                scope = scope.name,
                draftSnapshot = if (recordStatus == ScheduleMutationIdempotencyStore.RecordStatus.APPLIED) {
                    encodeScheduleMutationDraft(draft)
                } else {
                    null
                },
                receiptStatus = receipt.status,
                outcomeRef = receipt.outcomeRef,
                sessionId = sessionId,
                workflowId = draft.workflowId,
                claimToken = draft.claimToken
            )
        )
    }

    private fun rememberScheduleMutationCard(draft: ScheduleMutationDraft) {
        // Drafts in any status other than UPDATED or REMOVED are never stored as cards.
        if (
            draft.status != ScheduleMutationStatus.UPDATED &&
            draft.status != ScheduleMutationStatus.REMOVED
        ) {
            return
        }
        val state = _uiState.value
        // A session id that is empty or only whitespace ends the method without storing anything.
        val sessionId = state.sessionId.trim().ifEmpty { return }
        // The card is keyed by the index of the latest user turn in the session.
        val assistantIndex = state.messages
            .count { it.role.equals("user", ignoreCase = true) }
            .minus(1)
            .takeIf { it >= 0 }
            ?: return
        // With two user messages the key is 1; with no user messages the count minus one is -1, so
        // the method returned before reaching this call.
        ScheduleMutationCardStore.remember(
            appCtx,
            sessionId,
            assistantIndex,
            draft
        )
    }

    private fun persistSelecting(draft: ScheduleMutationDraft) {
        // An empty current session id is stored as null.
        ScheduleMutationIdempotencyStore.put(
            appCtx,
            draft.idempotencyKey,
            ScheduleMutationIdempotencyStore.Record(
                status = ScheduleMutationIdempotencyStore.RecordStatus.SELECTING,
                action = draft.action.name.lowercase(),
                itemKeys = draft.selectedItemKeys,
                scope = draft.resolvedScope.name,
                sessionId = currentSessionId().ifEmpty { null },
                workflowId = draft.workflowId,
                claimToken = draft.claimToken
            )
        )
    }
    private fun patchScheduleMutation(
        draftId: String,
        transform: (ScheduleMutationDraft) -> ScheduleMutationDraft
    ) {
        // update may run the lambda more than once if another writer races it, so transform should
        // have no side effects.
        _uiState.update { s ->
            s.copy(
                messages = s.messages.map { e ->
                    val mutation = e.scheduleMutation
                    // Entries with no draft or with another draft id pass through unchanged; every
                    // entry matching draftId is transformed.
                    if (mutation == null || mutation.draftId != draftId) {
                        e
                    } else {
                        e.copy(scheduleMutation = transform(mutation))
                    }
                }
            )
        }
    }
}
