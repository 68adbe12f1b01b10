/*
 * Handles the user's confirmation of a schedule-change draft shown in the assistant chat. It finds
 * the newest message carrying the draft and checks that the draft can still be acted on. It then
 * either replays a result already recorded in the idempotency store or applies the change to the
 * calendar. Each path updates the draft card through patchScheduleMutation, and most terminal
 * paths also persist the outcome and acknowledge the workflow with a receipt. One-off UI actions,
 * such as opening the calendar permission settings, go through a shared flow kept apart from the
 * state flow.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.CalendarOutcomeRef
import com.example.dymestyandroid.ai.realtime.ScheduleMutationAction
import com.example.dymestyandroid.ai.realtime.ScheduleMutationIdempotencyStore
import com.example.dymestyandroid.ai.realtime.ScheduleMutationScope
import com.example.dymestyandroid.ai.realtime.ScheduleMutationStatus
import com.example.dymestyandroid.ai.realtime.VoiceSilentScheduleMutation
import com.example.dymestyandroid.ai.realtime.decodeScheduleMutationDraft
import com.example.dymestyandroid.ai.realtime.selectedItems
import com.example.dymestyandroid.ai.realtime.toReceipt
import com.example.dymestyandroid.ai.realtime.withChangesApplied
import com.example.dymestyandroid.ui.hasCalendarPermissions
import com.example.dymestyandroid.ui.isScheduleMutationSupersededByNewerUserMessage
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AssistantChatViewModel(application: Application) : AndroidViewModel(application) {

    private val appCtx = application.applicationContext

    // -- Current UI state --
    private val _uiState = MutableStateFlow(AssistantChatUiState())

    /**
     * With no replay and no buffer, an effect emitted while nothing is collecting is dropped
     * rather than delivered later.
     */
    private val _effects = MutableSharedFlow<AssistantChatEffect>()

    // -- Public actions --

    // Applies a confirmed schedule mutation draft, records its terminal state and reports the outcome.
    fun confirmScheduleMutation(draftId: String) {
        viewModelScope.launch {
            // When the helper reports that a newer user message supersedes this draft, the
            // confirmation is ignored, so a stale card cannot change the calendar.
            if (isScheduleMutationSupersededByNewerUserMessage(_uiState.value.messages, draftId)) return@launch
            // The search runs from the newest message backwards, so if several messages carry the
            // same draftId, the latest one wins.
            val msg = _uiState.value.messages.asReversed().firstOrNull { it.scheduleMutation?.draftId == draftId }
            val sm = msg?.scheduleMutation ?: return@launch
            // Only PENDING_CONFIRM and FAILED drafts go on. A draft already APPLYING, UPDATED or
            // REMOVED returns here, which also stops a second tap during an apply.
            if (sm.status != ScheduleMutationStatus.PENDING_CONFIRM && sm.status != ScheduleMutationStatus.FAILED) {
                return@launch
            }
            // An empty session id becomes null, so the fallbacks below treat it as absent.
            val sessionId = currentSessionId().takeIf { it.isNotEmpty() }
            val prior = ScheduleMutationIdempotencyStore.get(appCtx, sm.idempotencyKey)
            // A stored APPLIED record for this idempotency key means the calendar was already
            // changed. The stored result is replayed instead of applying the change a second time.
            if (prior != null && ScheduleMutationIdempotencyStore.isTerminal(prior.status) &&
                prior.status == ScheduleMutationIdempotencyStore.RecordStatus.APPLIED
            ) {
                val st = if (sm.action == ScheduleMutationAction.DELETE)
                    ScheduleMutationStatus.REMOVED else ScheduleMutationStatus.UPDATED
                // The result is taken from the stored draft JSON. If that JSON is missing or fails
                // to decode, the change is recomputed from the current draft. The status is forced
                // to REMOVED for DELETE and to UPDATED otherwise.
                val restored = decodeScheduleMutationDraft(prior.resultDraftJson.orEmpty())
                    ?.copy(draftId = sm.draftId, status = st, messageRes = null)
                    ?: sm.withChangesApplied().copy(status = st, messageRes = null)
                patchScheduleMutation(draftId) { restored.copy(draftId = it.draftId) }
                rememberScheduleMutationCard(restored.copy(draftId = sm.draftId))
                // The acknowledgement prefers the stored session, workflow and claim token and
                // falls back to the current ones. A stored record with no receipt is reported as
                // COMPLETED.
                reportWorkflowAck(
                    sessionId = prior.sessionId ?: sessionId,
                    workflowId = prior.workflowId ?: sm.workflowId,
                    claimToken = prior.claimToken ?: sm.claimToken,
                    idempotencyKey = sm.idempotencyKey,
                    receipt = prior.receiptOrNull() ?: CalendarOutcomeRef.COMPLETED.toReceipt()
                )
                return@launch
            }
            val targets = sm.selectedItems()
            val scope = sm.resolvedScope
            // A draft with no selected items, or with a scope still left as CLIENT_CHOICE, cannot
            // be applied. It is failed, persisted and acknowledged with REQUEST_INVALID.
            if (targets.isEmpty() || scope == ScheduleMutationScope.CLIENT_CHOICE) {
                val receipt = CalendarOutcomeRef.REQUEST_INVALID.toReceipt()
                patchScheduleMutation(draftId) {
                    it.copy(status = ScheduleMutationStatus.FAILED, messageRes = R.string.assistant_schedule_mutation_failed)
                }
                persistMutationTerminal(sm, sessionId, scope, ScheduleMutationIdempotencyStore.RecordStatus.FAILED, receipt)
                reportWorkflowAck(sessionId, sm.workflowId, sm.claimToken, sm.idempotencyKey, receipt)
                return@launch
            }
            val hasCal = hasCalendarPermissions(appCtx)
            // Here the card is marked FAILED but nothing is persisted or acknowledged. Because
            // FAILED passes the status gate, the user can confirm again after granting permission.
            if (!hasCal) {
                patchScheduleMutation(draftId) {
                    it.copy(status = ScheduleMutationStatus.FAILED, messageRes = R.string.assistant_schedule_mutation_failed)
                }
                _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
                return@launch
            }
            // APPLYING is set before the suspending apply, so a confirm that arrives meanwhile is
            // rejected by the status gate above.
            patchScheduleMutation(draftId) { it.copy(status = ScheduleMutationStatus.APPLYING) }
            when (val outcome = VoiceSilentScheduleMutation.applyAll(appCtx, sm.action, targets, scope)) {
                is VoiceSilentScheduleMutation.Outcome.Success -> {
                    val st = if (sm.action == ScheduleMutationAction.DELETE)
                        ScheduleMutationStatus.REMOVED else ScheduleMutationStatus.UPDATED
                    val receipt = outcome.toReceipt()
                    // The existing message keeps its own draftId, while the persisted record and
                    // remembered card use the changed draft.
                    val after = sm.withChangesApplied().copy(status = st, messageRes = null)
                    patchScheduleMutation(draftId) { m -> after.copy(draftId = m.draftId) }
                    persistMutationTerminal(after, sessionId, scope, ScheduleMutationIdempotencyStore.RecordStatus.APPLIED, receipt)
                    rememberScheduleMutationCard(after)
                    reportWorkflowAck(sessionId, sm.workflowId, sm.claimToken, sm.idempotencyKey, receipt)
                }
                is VoiceSilentScheduleMutation.Outcome.PartialSuccess -> {
                    // A partial result shows as a FAILED card with the outcome's message, and the
                    // unchanged draft is stored as PARTIAL. Since that record is not APPLIED, a
                    // later confirm runs applyAll again rather than replaying.
                    val receipt = outcome.toReceipt()
                    patchScheduleMutation(draftId) {
                        it.copy(status = ScheduleMutationStatus.FAILED, messageRes = outcome.messageRes)
                    }
                    persistMutationTerminal(sm, sessionId, scope, ScheduleMutationIdempotencyStore.RecordStatus.PARTIAL, receipt)
                    reportWorkflowAck(sessionId, sm.workflowId, sm.claimToken, sm.idempotencyKey, receipt)
                }
                is VoiceSilentScheduleMutation.Outcome.Failure -> {
                    // A full failure is stored as FAILED with the outcome's receipt, leaving the
                    // card open to another confirm.
                    val receipt = outcome.toReceipt()
                    patchScheduleMutation(draftId) {
                        it.copy(status = ScheduleMutationStatus.FAILED, messageRes = outcome.messageRes)
                    }
                    persistMutationTerminal(sm, sessionId, scope, ScheduleMutationIdempotencyStore.RecordStatus.FAILED, receipt)
                    reportWorkflowAck(sessionId, sm.workflowId, sm.claimToken, sm.idempotencyKey, receipt)
                    // Permissions may have been revoked while the mutation was running.
                    if (!hasCalendarPermissions(appCtx)) {
                        _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
                    }
                }
            }
        }
    }

}
