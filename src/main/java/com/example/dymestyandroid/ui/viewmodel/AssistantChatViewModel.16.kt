/*
 * Confirms a calendar event that the assistant proposed as a draft inside a chat message, and
 * records the outcome so it is never applied twice. confirmScheduleCreate finds the draft by id,
 * checks calendar permission and the idempotency store, creates the event, then persists a
 * terminal record and reports a workflow receipt. persistCreateTerminal and
 * resolveCreateDraftFromLocalState share that store, keyed by the trimmed idempotency key, so a
 * draft rebuilt from a later tool result picks up outcomes saved earlier. Card state lives in
 * _uiState, while one-shot navigation and toasts go out through _effects.
 */
package com.example.dymestyandroid.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ai.realtime.AiChatWorkflowAckReporter
import com.example.dymestyandroid.ai.realtime.CalendarOutcomeRef
import com.example.dymestyandroid.ai.realtime.CalendarWorkflowReceipt
import com.example.dymestyandroid.ai.realtime.ScheduleMutationIdempotencyStore
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateStatus
import com.example.dymestyandroid.ai.realtime.VoiceSilentScheduleCreate
import com.example.dymestyandroid.ai.realtime.mapScheduleCreateFailure
import com.example.dymestyandroid.ai.realtime.toReceipt
import com.example.dymestyandroid.ui.ChatBubbleUi
import com.example.dymestyandroid.ui.hasCalendarPermissions
import com.example.dymestyandroid.ui.hasFullCalendarDataAccess
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AssistantChatViewModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * The application context is used for every store and calendar call, so no activity is held by
     * the view model.
     */
    private val appCtx: Context = application.applicationContext
    /**
     * Holds the chat messages; schedule drafts inside them are looked up by draftId and by
     * idempotencyKey.
     */
    private val _uiState = MutableStateFlow(AssistantChatUiState())
    /**
     * With no replay and no buffer, an effect emitted while nothing collects is dropped rather
     * than queued.
     */
    private val _effects = MutableSharedFlow<AssistantChatEffect>()

    fun confirmScheduleCreate(draftId: String) {
        viewModelScope.launch {
            // If several messages carry the same draftId, the newest one is used.
            val idx = _uiState.value.messages.indexOfLast { it.scheduleCreate?.draftId == draftId }
            if (idx < 0) return@launch
            val draft = _uiState.value.messages[idx].scheduleCreate ?: return@launch
            // Only PENDING or FAILED drafts proceed, so a second tap while CREATING or after ADDED
            // does nothing, and FAILED allows a retry.
            if (draft.status != VoiceScheduleCreateStatus.PENDING &&
                draft.status != VoiceScheduleCreateStatus.FAILED
            ) {
                return@launch
            }
            // Without permission the card and store are both marked failed with a
            // PERMISSION_DENIED receipt, the user is sent to settings, and no workflow
            // acknowledgement is reported on this path.
            if (!hasCalendarPermissions(appCtx)) {
                patchScheduleCreateStatus(draftId, VoiceScheduleCreateStatus.FAILED)
                persistCreateTerminal(
                    draft = draft,
                    sessionId = currentSessionId().ifEmpty { null },
                    recordStatus = ScheduleMutationIdempotencyStore.RecordStatus.FAILED,
                    receipt = CalendarOutcomeRef.PERMISSION_DENIED.toReceipt(),
                )
                _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
                return@launch
            }
            val sessionId = currentSessionId().ifEmpty { null }
            // A blank or whitespace-only key becomes null, which skips the store lookup here and
            // the write in persistCreateTerminal.
            val key = draft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
            val existingRecord = key?.let { ScheduleMutationIdempotencyStore.get(appCtx, it) }
            // An already applied create is not repeated; only its acknowledgement is sent again.
            if (existingRecord != null &&
                ScheduleMutationIdempotencyStore.isTerminal(existingRecord.status)
            ) {
                // A terminal FAILED record is not short-circuited, so the create is tried again
                // and the new outcome replaces the old record.
                if (existingRecord.status == ScheduleMutationIdempotencyStore.RecordStatus.APPLIED) {
                    patchScheduleCreateStatus(draftId, VoiceScheduleCreateStatus.ADDED)
                    // Stored session, workflow and claim values take priority, so the repeated
                    // acknowledgement matches the one first sent; the draft and current session
                    // only fill gaps.
                    reportWorkflowAck(
                        sessionId = existingRecord.sessionId ?: sessionId,
                        workflowId = existingRecord.workflowId ?: draft.workflowId,
                        claimToken = existingRecord.claimToken ?: draft.claimToken,
                        idempotencyKey = key,
                        receipt = existingRecord.receiptOrNull() ?: CalendarOutcomeRef.COMPLETED.toReceipt(),
                    )
                    return@launch
                }
            }
            // CREATING is set before the create is awaited, so the status check above turns away
            // repeat confirmations while it runs.
            patchScheduleCreateStatus(draftId, VoiceScheduleCreateStatus.CREATING)
            val result = VoiceSilentScheduleCreate.createAwait(
                context = appCtx,
                title = draft.title,
                startTime = draft.startTime,
                endTime = draft.endTime,
                location = draft.location,
                notes = draft.notes,
                reminderEnabled = draft.reminderEnabled,
                reminderMinutesBefore = draft.reminderMinutesBefore,
                reminderTime = draft.reminderTime,
                isAllDay = draft.isAllDay,
                isRecurring = false,
            )
            // On success the returned event id is kept on the card, and APPLIED is persisted
            // before the acknowledgement; if reporting fails, a later confirm finds the record and
            // only re-sends the acknowledgement.
            if (result.isSuccess) {
                patchScheduleCreateStatus(
                    draftId,
                    VoiceScheduleCreateStatus.ADDED,
                    createdEventId = result.getOrNull(),
                )
                val receipt = CalendarOutcomeRef.COMPLETED.toReceipt()
                persistCreateTerminal(
                    draft = draft,
                    sessionId = sessionId,
                    recordStatus = ScheduleMutationIdempotencyStore.RecordStatus.APPLIED,
                    receipt = receipt,
                )
                reportWorkflowAck(
                    sessionId = sessionId,
                    workflowId = draft.workflowId,
                    claimToken = draft.claimToken,
                    idempotencyKey = key,
                    receipt = receipt,
                )
            } else {
                patchScheduleCreateStatus(draftId, VoiceScheduleCreateStatus.FAILED)
                // Permission is checked again because it may have been revoked during the attempt;
                // this decides between opening settings and showing a toast.
                if (!hasCalendarPermissions(appCtx)) {
                    _effects.emit(AssistantChatEffect.ShowCalendarPermissionSettings)
                } else {
                    _effects.emit(AssistantChatEffect.ToastRes(R.string.calendar_add_failed))
                }
                // The failure's exception, possibly null, is mapped to an outcome whose receipt is
                // both stored and reported.
                val outcome = mapScheduleCreateFailure(result.exceptionOrNull())
                val receipt = outcome.toReceipt()
                persistCreateTerminal(
                    draft = draft,
                    sessionId = sessionId,
                    recordStatus = ScheduleMutationIdempotencyStore.RecordStatus.FAILED,
                    receipt = receipt,
                )
                reportWorkflowAck(
                    sessionId = sessionId,
                    workflowId = draft.workflowId,
                    claimToken = draft.claimToken,
                    idempotencyKey = key,
                    receipt = receipt,
                )
            }
        }
    }

    /**
     * Merges a draft arriving from a tool result with local knowledge. For example, if the
     * previous card is ADDED with event id e1 and the tool sends it as PENDING, the result keeps
     * the previous draftId, ADDED and e1. A PENDING or missing previous card defers to the store
     * record, and with no terminal record a draft without full calendar access starts as FAILED.
     */
    private fun resolveCreateDraftFromLocalState(
        toolDraft: VoiceScheduleCreateDraft,
        prevCreate: VoiceScheduleCreateDraft?,
    ): VoiceScheduleCreateDraft {
        if (prevCreate != null && prevCreate.status != VoiceScheduleCreateStatus.PENDING) {
            return toolDraft.copy(
                draftId = prevCreate.draftId,
                status = prevCreate.status,
                createdEventId = prevCreate.createdEventId ?: toolDraft.createdEventId,
            )
        }
        val key = toolDraft.idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
        val record = key?.let { ScheduleMutationIdempotencyStore.get(appCtx, it) }
        // A null record or a non-terminal status falls to the else branch.
        return when (record?.status) {
            ScheduleMutationIdempotencyStore.RecordStatus.APPLIED ->
                toolDraft.copy(status = VoiceScheduleCreateStatus.ADDED)
            ScheduleMutationIdempotencyStore.RecordStatus.FAILED ->
                toolDraft.copy(status = VoiceScheduleCreateStatus.FAILED)
            else -> {
                if (!hasFullCalendarDataAccess(appCtx)) {
                    toolDraft.copy(status = VoiceScheduleCreateStatus.FAILED)
                } else {
                    toolDraft
                }
            }
        }
    }

    private fun persistCreateTerminal(
        draft: VoiceScheduleCreateDraft,
        sessionId: String?,
        recordStatus: ScheduleMutationIdempotencyStore.RecordStatus,
        receipt: CalendarWorkflowReceipt,
    ) {
        // Without a usable key nothing is stored and no card is updated.
        val key = draft.idempotencyKey?.trim().orEmpty()
        if (key.isEmpty()) return
        ScheduleMutationIdempotencyStore.put(
            appCtx,
            key,
            ScheduleMutationIdempotencyStore.Record(
                status = recordStatus,
                toolOutcome = "create",
                receiptStatus = receipt.status,
                outcomeRef = receipt.outcomeRef,
                sessionId = sessionId,
                workflowId = draft.workflowId,
                claimToken = draft.claimToken,
            ),
        )
        val cardStatus = when (recordStatus) {
            ScheduleMutationIdempotencyStore.RecordStatus.APPLIED -> VoiceScheduleCreateStatus.ADDED
            ScheduleMutationIdempotencyStore.RecordStatus.FAILED -> VoiceScheduleCreateStatus.FAILED
            else -> return
        }
        // The trimmed key is compared with each draft's key exactly as stored; the newest match
        // supplies the card's fields, and the passed draft is used when none matches.
        val baseDraft = _uiState.value.messages
            .asReversed()
            .firstNotNullOfOrNull { it.scheduleCreate?.takeIf { d -> d.idempotencyKey == key } }
            ?: draft
        rememberScheduleCreateCard(baseDraft.copy(status = cardStatus))
    }

    /**
     * Forwards the receipt and its nullable identifiers unchanged; callers resolve any fallbacks
     * before calling it.
     */
    private suspend fun reportWorkflowAck(
        sessionId: String?,
        workflowId: String?,
        claimToken: String?,
        idempotencyKey: String?,
        receipt: CalendarWorkflowReceipt,
    ) {
        AiChatWorkflowAckReporter.reportReceipt(
            sessionId = sessionId,
            workflowId = workflowId,
            claimToken = claimToken,
            idempotencyKey = idempotencyKey,
            receipt = receipt,
        )
    }
}
