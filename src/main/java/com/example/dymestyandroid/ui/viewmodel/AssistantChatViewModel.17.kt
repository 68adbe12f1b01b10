/*
 * Keeps the assistant chat's UI state in a single MutableStateFlow and manages the schedule cards
 * that ride inside chat bubbles: create drafts and mutation drafts (update or delete). State
 * changes go through `_uiState.update`, and any store write is captured in a local variable and
 * performed after the update returns. Finished cards are written to per-session card stores keyed
 * by the index of the latest user message. Mutation drafts are also reconciled with an idempotency
 * store keyed by `idempotencyKey`, so a re-rendered card shows its recorded outcome. User actions
 * (toggle, confirm, cancel) are ignored once a newer user message supersedes the card.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.CalendarOutcomeRef
import com.example.dymestyandroid.ai.realtime.ScheduleCreateCardStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationAction
import com.example.dymestyandroid.ai.realtime.ScheduleMutationCardStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.ScheduleMutationIdempotencyStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationScope
import com.example.dymestyandroid.ai.realtime.ScheduleMutationStatus
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateStatus
import com.example.dymestyandroid.ai.realtime.decodeScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.toReceipt
import com.example.dymestyandroid.ai.realtime.withChangesApplied
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.isScheduleMutationSupersededByNewerUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    /**
     * Application context, passed to every store call so none of them holds a shorter-lived
     * context.
     */
    internal val appCtx = application.applicationContext
    internal val _uiState = MutableStateFlow(AssistantChatUiState())

    /**
     * Sets the status on every bubble whose create draft has this `draftId`; an event id replaces
     * the stored one only when positive, so null or 0 keeps the old id while 42 replaces it.
     */
    private fun patchScheduleCreateStatus(
        draftId: String,
        status: VoiceScheduleCreateStatus,
        createdEventId: Long?,
    ) {
        var rememberedDraft: VoiceScheduleCreateDraft? = null
        _uiState.update { cur ->
            cur.copy(messages = cur.messages.map { bubble ->
                val current = bubble.scheduleCreate
                if (current?.draftId != draftId) return@map bubble
                val patched = current.copy(
                    status = status,
                    createdEventId = createdEventId?.takeIf { it > 0L } ?: current.createdEventId,
                )
                rememberedDraft = patched
                bubble.copy(scheduleCreate = patched)
            })
        }
        // Runs after `update` returns, so the store write happens once even if the flow retries
        // the update lambda under contention.
        rememberedDraft?.let(::rememberScheduleCreateCard)
    }

    /**
     * Persists only terminal create cards (ADDED or FAILED), and only when the session id is not
     * blank and at least one user message exists.
     */
    private fun rememberScheduleCreateCard(draft: VoiceScheduleCreateDraft) {
        if (draft.status != VoiceScheduleCreateStatus.ADDED &&
            draft.status != VoiceScheduleCreateStatus.FAILED
        ) return
        // Read after the patch has landed, so the count includes the current messages; three user
        // bubbles give index 2 and none gives -1, which returns early.
        val snapshot = _uiState.value
        val sessionId = snapshot.sessionId.trim()
        if (sessionId.isEmpty()) return
        // Cards are keyed by the index of the latest user message in the session.
        val userIndex =
            snapshot.messages.count { it.role.equals("user", ignoreCase = true) } - 1
        if (userIndex < 0) return
        ScheduleCreateCardStore.remember(appCtx, sessionId, userIndex, draft)
    }

    /**
     * Reconciles a decoded mutation draft with the record stored under its idempotency key. On
     * first sight it stores a SELECTING record (action lowercased, scope as enum name) and returns
     * the draft untouched; otherwise the record's status decides the card's status.
     */
    private fun restoreFromIdempotency(draft: ScheduleMutationDraft): ScheduleMutationDraft {
        val record = ScheduleMutationIdempotencyStore.get(appCtx, draft.idempotencyKey)
            ?: run {
                // No stored record yet: persist this draft as still selecting.
                ScheduleMutationIdempotencyStore.put(
                    appCtx,
                    draft.idempotencyKey,
                    ScheduleMutationIdempotencyStore.Record(
                        status = ScheduleMutationIdempotencyStore.RecordStatus.SELECTING,
                        action = draft.action.name.lowercase(),
                        selectedItemKeys = draft.selectedItemKeys,
                        resolvedScope = draft.resolvedScope.name,
                    ),
                )
                return draft
            }
        // Stored selection wins unless it is empty.
        val selectedKeys = record.selectedItemKeys.ifEmpty { draft.selectedItemKeys }
        // `valueOf` throws on an unknown name; `runCatching` turns that into null, so a missing or
        // unknown stored scope falls back to the draft's scope.
        val scope = record.resolvedScope?.let {
            runCatching { ScheduleMutationScope.valueOf(it) }.getOrNull()
        } ?: draft.resolvedScope
        return when (record.status) {
            ScheduleMutationIdempotencyStore.RecordStatus.APPLIED -> {
                // DELETE shows REMOVED; every other action shows UPDATED.
                val appliedStatus = if (draft.action == ScheduleMutationAction.DELETE) {
                    ScheduleMutationStatus.REMOVED
                } else {
                    ScheduleMutationStatus.UPDATED
                }
                // Prefers the stored result JSON (null becomes an empty string) and keeps the
                // current `draftId`; if decoding yields null, the changes are rebuilt from the
                // draft itself with `withChangesApplied`.
                val applied = decodeScheduleMutationDraft(record.resultDraftJson.orEmpty())
                applied?.copy(
                    draftId = draft.draftId,
                    selectedItemKeys = applied.selectedItemKeys.ifEmpty { selectedKeys },
                    status = appliedStatus,
                    statusTextRes = null,
                )
                    ?: withChangesApplied(draft).copy(
                        resolvedScope = scope,
                        selectedItemKeys = selectedKeys,
                        status = appliedStatus,
                        statusTextRes = null,
                    )
            }
            // Only the selection is restored here; the scope stays the draft's own.
            ScheduleMutationIdempotencyStore.RecordStatus.CANCELLED -> draft.copy(
                selectedItemKeys = selectedKeys,
                status = ScheduleMutationStatus.CANCELLED,
            )
            // A partial outcome is shown the same as a failure, with the failure message.
            ScheduleMutationIdempotencyStore.RecordStatus.FAILED,
            ScheduleMutationIdempotencyStore.RecordStatus.PARTIAL -> draft.copy(
                resolvedScope = scope,
                selectedItemKeys = selectedKeys,
                status = ScheduleMutationStatus.FAILED,
                statusTextRes = R.string.assistant_schedule_mutation_failed,
            )
            // Status is left as the draft has it; only the scope and picks come back.
            ScheduleMutationIdempotencyStore.RecordStatus.SELECTING -> draft.copy(
                resolvedScope = scope,
                selectedItemKeys = selectedKeys,
            )
        }
    }

    /**
     * Inserts or merges a mutation card within the current turn, then stores it if it ended
     * UPDATED or REMOVED.
     */
    private fun upsertScheduleMutationCard(draft: ScheduleMutationDraft, turnId: String? = null) {
        var rememberedSessionId = ""
        var rememberedUserIndex = -1
        var rememberedDraft: ScheduleMutationDraft? = null
        _uiState.update { cur ->
            val messages = cur.messages.toMutableList()
            // Only cards after the latest user message are candidates for replacement.
            val firstAssistantIdx = messages.indexOfLast { it.role.equals("user", ignoreCase = true) } + 1
            val safeStart = firstAssistantIdx.coerceAtLeast(0)
            // The last card in the window matches if it has the same idempotency key, or the same
            // `turnId`; a null `turnId` lets any mutation card in the window match.
            val idx = messages.withIndex()
                .lastOrNull { (index, bubble) ->
                    index >= safeStart &&
                        bubble.scheduleMutation != null &&
                        (
                            bubble.scheduleMutation.idempotencyKey == draft.idempotencyKey ||
                                turnId == null ||
                                bubble.turnId == turnId
                        )
                }
                ?.index
            // Used only for new bubbles; a replaced bubble keeps its old `stableKey` so the list
            // item keeps its identity.
            val stableId = "schedule_mutation_${draft.idempotencyKey}"
            val bubble = ChatBubbleUi(
                stableKey = stableId,
                role = "assistant",
                content = "",
                scheduleMutation = draft,
                turnId = turnId,
            )
            val persisted = if (idx != null) {
                val oldDraft = messages[idx].scheduleMutation
                // Merge precedence: an old card already terminal or APPLYING is kept as is. A new
                // terminal draft replaces it but keeps the old `draftId`. Otherwise the new
                // content takes the old id, scope, status and picks, so old PENDING_CONFIRM with
                // [a] plus new PENDING_PICK with [] stays PENDING_CONFIRM with [a].
                val mergedDraft = when {
                    oldDraft == null -> draft
                    oldDraft.status == ScheduleMutationStatus.UPDATED ||
                        oldDraft.status == ScheduleMutationStatus.REMOVED ||
                        oldDraft.status == ScheduleMutationStatus.CANCELLED ||
                        oldDraft.status == ScheduleMutationStatus.APPLYING ||
                        oldDraft.status == ScheduleMutationStatus.FAILED ->
                        oldDraft
                    draft.status == ScheduleMutationStatus.UPDATED ||
                        draft.status == ScheduleMutationStatus.REMOVED ||
                        draft.status == ScheduleMutationStatus.CANCELLED ||
                        draft.status == ScheduleMutationStatus.FAILED ->
                        draft.copy(draftId = oldDraft.draftId)
                    else ->
                        draft.copy(
                            draftId = oldDraft.draftId,
                            resolvedScope = oldDraft.resolvedScope,
                            selectedItemKeys = oldDraft.selectedItemKeys.ifEmpty {
                                draft.selectedItemKeys
                            },
                            status = oldDraft.status,
                        )
                }
                // The bubble's `turnId` becomes the one passed in, including null.
                messages[idx] = bubble.copy(
                    stableKey = messages[idx].stableKey,
                    scheduleMutation = mergedDraft,
                )
                mergedDraft
            } else {
                // No match: the card is appended at the end of the list.
                messages.add(bubble)
                draft
            }
            // Captures the data for the store write here so it can be done once, outside the
            // update lambda.
            if (persisted.status == ScheduleMutationStatus.UPDATED ||
                persisted.status == ScheduleMutationStatus.REMOVED
            ) {
                rememberedSessionId = cur.sessionId
                rememberedUserIndex =
                    messages.count { it.role.equals("user", ignoreCase = true) } - 1
                rememberedDraft = persisted
            }
            cur.copy(messages = messages)
        }
        val ready = rememberedDraft
        // Skipped when the session id is blank or no user message exists.
        if (ready != null && rememberedSessionId.isNotBlank() && rememberedUserIndex >= 0) {
            ScheduleMutationCardStore.remember(appCtx, rememberedSessionId, rememberedUserIndex, ready)
        }
    }

    /**
     * Adds or removes one key, only while the card is PENDING_PICK: [a, b] toggling b gives [a],
     * toggling c gives [a, b, c].
     */
    fun toggleScheduleMutationItem(draftId: String, itemKey: String) {
        if (isScheduleMutationSupersededByNewerUserMessage(_uiState.value.messages, draftId)) return
        patchScheduleMutation(draftId) { draft ->
            if (draft.status != ScheduleMutationStatus.PENDING_PICK) return@patchScheduleMutation draft
            val selected = if (draft.selectedItemKeys.contains(itemKey)) {
                draft.selectedItemKeys - itemKey
            } else {
                draft.selectedItemKeys + itemKey
            }
            val next = draft.copy(selectedItemKeys = selected)
            persistSelecting(next)
            next
        }
    }

    /**
     * Moves PENDING_PICK to PENDING_CONFIRM only when at least one item is picked; an empty pick
     * leaves the card unchanged.
     */
    fun confirmScheduleMutationPick(draftId: String) {
        if (isScheduleMutationSupersededByNewerUserMessage(_uiState.value.messages, draftId)) return
        patchScheduleMutation(draftId) { draft ->
            if (draft.status != ScheduleMutationStatus.PENDING_PICK || draft.selectedItemKeys.isEmpty()) {
                return@patchScheduleMutation draft
            }
            val next = draft.copy(status = ScheduleMutationStatus.PENDING_CONFIRM)
            persistSelecting(next)
            next
        }
    }

    /**
     * Cancels from either pending state and writes a CANCELLED record, so `restoreFromIdempotency`
     * later renders the card as cancelled. Any other status is left alone and nothing is reported.
     */
    fun cancelScheduleMutation(draftId: String) {
        if (isScheduleMutationSupersededByNewerUserMessage(_uiState.value.messages, draftId)) return
        var acknowledgedDraft: ScheduleMutationDraft? = null
        // Read once so the stored record and the ack carry the same correlation id, or null when
        // there is no session.
        val correlationSessionId = currentSessionId().takeIf { it.isNotEmpty() }
        patchScheduleMutation(draftId) { draft ->
            if (draft.status != ScheduleMutationStatus.PENDING_CONFIRM &&
                draft.status != ScheduleMutationStatus.PENDING_PICK
            ) {
                return@patchScheduleMutation draft
            }
            val receipt = CalendarOutcomeRef.USER_CANCELLED.toReceipt()
            val next = draft.copy(status = ScheduleMutationStatus.CANCELLED)
            ScheduleMutationIdempotencyStore.put(
                appCtx,
                next.idempotencyKey,
                ScheduleMutationIdempotencyStore.Record(
                    status = ScheduleMutationIdempotencyStore.RecordStatus.CANCELLED,
                    action = next.action.name.lowercase(),
                    selectedItemKeys = next.selectedItemKeys,
                    resolvedScope = next.resolvedScope.name,
                    outcomeStatus = receipt.status,
                    outcomeRef = receipt.outcomeRef,
                    clientCorrelationId = correlationSessionId,
                    workflowId = next.workflowId,
                    claimToken = next.claimToken,
                ),
            )
            // Captured so the ack is launched only when the transform actually cancelled the card.
            acknowledgedDraft = next
            next
        }
        val ready = acknowledgedDraft
        if (ready != null) {
            // Launched in `viewModelScope`, so the ack is cancelled if the view model is cleared
            // first; it sends the same user-cancelled receipt that was stored.
            viewModelScope.launch {
                reportWorkflowAck(
                    correlationSessionId,
                    ready.workflowId,
                    ready.claimToken,
                    ready.idempotencyKey,
                    CalendarOutcomeRef.USER_CANCELLED.toReceipt(),
                )
            }
        }
    }

}
