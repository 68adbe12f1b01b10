package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ai.AIConvMessage.Role
import kotlin.math.max

// This excerpt is part of the VoiceUiReducer object. It holds the reducers for interrupt, response,
// tool, location and schedule client-action events, which turn the current UI state into a new state
// plus the effects to run. It uses these members declared elsewhere in the object:
//   internal fun clearAssistantStreaming(state: VoiceUiState, clearPending: Boolean): VoiceUiState
//   private fun closeGreetingStreaming(state: VoiceUiState, reason: String): VoiceUiState
//   private fun applyResponseCancelled(state: VoiceUiState, committedText: String?, turnId: String?): VoiceUiState
//   private fun revokeCandidateUserTurn(state: VoiceUiState, turnId: String?, utteranceId: String?): VoiceUiState
internal object VoiceUiReducer {

    // ---------------------------------------------------------------------
    // Interrupt, response & tool
    // ---------------------------------------------------------------------

    private fun reduceInterruptCancelled(
        state: VoiceUiState,
        event: VoiceUiEvent.InterruptCancelled
    ): VoiceReduceResult {
        // Falls back to the current candidate ids when the event carries none.
        val nextTurnId = event.turnId ?: state.candidateUserTurnId
        val withRevoke = revokeCandidateUserTurn(
            state = state,
            turnId = nextTurnId,
            utteranceId = event.utteranceId ?: state.candidateUtteranceId
        )
        val mode = state.agentPlaybackSuppressed
        // A hard suppression stays in place; only the pending speak bookkeeping is dropped.
        if (mode == AgentPlaybackSuppression.Hard) {
            return VoiceReduceResult(
                withRevoke.copy(
                    suppressNextSpeakText = null,
                    lastSwallowedSpeakingTurnId = null
                )
            )
        }
        return VoiceReduceResult(
            withRevoke.copy(
                playbackMuted = false,
                agentPlaybackSuppressed = AgentPlaybackSuppression.None,
                suppressNextSpeakText = null,
                lastSwallowedSpeakingTurnId = null
            ),
            listOf(VoiceUiEffect.MuteAgent(false))
        )
    }

    private fun reduceInterrupted(
        state: VoiceUiState,
        event: VoiceUiEvent.Interrupted
    ): VoiceReduceResult {
        val effects = mutableListOf<VoiceUiEffect>()
        // A negative epoch means none, so no bump. The max() calls below then keep the current
        // epochs.
        if (event.epoch >= 0) {
            effects.add(VoiceUiEffect.BumpEpoch(event.epoch))
        }
        // Streaming is cleared before Hard suppression is set. The greeting is closed on the
        // already suppressed state.
        val cleared = clearAssistantStreaming(state, clearPending = true)
        val next = cleared.copy(
            interrupted = true,
            playbackMuted = true,
            agentPlaybackSuppressed = AgentPlaybackSuppression.Hard,
            activeTurnId = event.turnId ?: cleared.activeTurnId,
            activeEpoch = max(cleared.activeEpoch, event.epoch),
            activeResponseId = event.responseId ?: cleared.activeResponseId,
            maxEpoch = max(cleared.maxEpoch, event.epoch),
            pendingSpeakingTurn = false
        )
        val closed = closeGreetingStreaming(next, reason = "interrupted")
        // MuteAgent comes after BumpEpoch, so the epoch is advanced before muting.
        effects.add(VoiceUiEffect.MuteAgent(true))
        return VoiceReduceResult(closed, effects)
    }

    private fun reduceToolCall(state: VoiceUiState, event: VoiceUiEvent.ToolCall): VoiceReduceResult {
        return VoiceReduceResult(
            state.copy(
                toolCallName = event.toolName,
                toolResultStatus = null,
                isAgentTextPending = true
            ),
            listOf(VoiceUiEffect.ExtendReplyWatch("tool_call"))
        )
    }

    private fun reduceToolProgress(
        state: VoiceUiState,
        event: VoiceUiEvent.ToolProgress
    ): VoiceReduceResult {
        // Blank values become null and overwrite the previous progress text and key rather than
        // falling back to them.
        val key = event.messageKey?.takeIf { it.isNotBlank() }
        val msg = event.message?.takeIf { it.isNotBlank() }
        return VoiceReduceResult(
            state.copy(
                toolProgressText = msg,
                toolProgressMessageKey = key,
                isAgentTextPending = true
            ),
            listOf(VoiceUiEffect.ExtendReplyWatch("tool_progress"))
        )
    }

    private fun reduceToolResult(
        state: VoiceUiState,
        event: VoiceUiEvent.ToolResult
    ): VoiceReduceResult {
        val next = state.copy(
            toolCallName = event.toolName ?: state.toolCallName,
            toolResultStatus = event.status,
            isAgentTextPending = true
        )
        val parameters = event.parameters
        // A successful create_schedule tool result is handled like a create/schedule client action.
        if (event.toolName.equals("create_schedule", ignoreCase = true) &&
            event.status.equals("ok", ignoreCase = true) &&
            !parameters.isNullOrEmpty()
        ) {
            val result = reduceClientAction(
                next,
                VoiceUiEvent.ClientAction(
                    action = "create",
                    module = "schedule",
                    params = parameters
                )
            )
            return VoiceReduceResult(
                result.state,
                listOf(VoiceUiEffect.ExtendReplyWatch("tool_result")) + result.effects
            )
        }
        return VoiceReduceResult(
            next,
            listOf(VoiceUiEffect.ExtendReplyWatch("tool_result"))
        )
    }

    private fun reduceResponseCancelled(
        state: VoiceUiState,
        event: VoiceUiEvent.ResponseCancelled
    ): VoiceReduceResult {
        val cleared = clearAssistantStreaming(state, clearPending = true)
        // Streaming is cleared first, and pendingSpeakingTurn is reset after
        // applyResponseCancelled so that call cannot leave it set.
        val next = applyResponseCancelled(
            state = cleared,
            committedText = event.committedText,
            turnId = event.turnId
        ).copy(pendingSpeakingTurn = false)
        return VoiceReduceResult(next, listOf(VoiceUiEffect.MarkReplyProgress()))
    }

    // ---------------------------------------------------------------------
    // Location resolve
    // ---------------------------------------------------------------------

    private fun reduceLocationRequired(
        state: VoiceUiState,
        event: VoiceUiEvent.LocationRequired
    ): VoiceReduceResult {
        // A blank or missing prompt keeps the existing progress text. The effect below still gets
        // the untrimmed original.
        val promptText = event.permissionPromptText?.trim().orEmpty().ifEmpty {
            null
        } ?: state.toolProgressText
        return VoiceReduceResult(
            state.copy(
                toolProgressText = promptText,
                isAgentTextPending = true
            ),
            listOf(
                VoiceUiEffect.ExtendReplyWatch("location_required"),
                VoiceUiEffect.BeginLocationResolve(
                    locationRequestId = event.locationRequestId,
                    locationContextId = event.locationContextId,
                    permissionPromptText = event.permissionPromptText,
                    turnId = event.turnId,
                    sessionId = event.sessionId
                )
            )
        )
    }

    private fun reduceLocationSnapshot(
        state: VoiceUiState,
        event: VoiceUiEvent.LocationSnapshot
    ): VoiceReduceResult {
        // Status is matched case-insensitively and ignoring surrounding whitespace. The effect
        // still receives the raw string.
        val status = event.turnStatus.trim().uppercase()
        val isTerminal = status == "COMPLETED" || status == "FAILED" || status == "CANCELLED"
        val nextThinking = when {
            status == "PROCESSING" || status == "WAITING_LOCATION" -> true
            isTerminal -> false
            else -> state.isAgentTextPending
        }
        var next = state.copy(
            toolProgressText = when {
                isTerminal -> null
                status == "WAITING_LOCATION" -> state.toolProgressText
                else -> state.toolProgressText
            },
            isAgentTextPending = nextThinking
        )
        return VoiceReduceResult(
            next,
            listOf(
                VoiceUiEffect.ExtendReplyWatch("location_snapshot"),
                VoiceUiEffect.ApplyLocationSnapshot(
                    turnStatus = event.turnStatus,
                    turnId = event.turnId,
                    snapshotVersion = event.snapshotVersion,
                    found = event.found,
                    answerContent = event.answerContent,
                    errorMessage = event.errorMessage,
                    locationRequestId = event.locationRequestId,
                    reason = event.reason
                )
            )
        )
    }

    // ---------------------------------------------------------------------
    // Client action & schedule
    // ---------------------------------------------------------------------

    private fun reduceClientAction(
        state: VoiceUiState,
        event: VoiceUiEvent.ClientAction
    ): VoiceReduceResult {
        val action = RealtimeVoiceClientAction(
            action = event.action,
            module = event.module,
            params = event.params,
            epoch = event.epoch,
            turnId = event.turnId
        )
        // Schedule update/delete leaves the state untouched, with no card and no auto-confirm, but
        // the action is still handed on via HandleClientAction.
        if ((event.action == "update" || event.action == "delete") && event.module == "schedule") {
            VoiceRtcDiag.w(
                "VoiceClientAction",
                "voice rejects schedule mutation action=${event.action} (chat-only)"
            )
            return VoiceReduceResult(
                state,
                listOf(
                    VoiceUiEffect.MarkReplyProgress(),
                    VoiceUiEffect.HandleClientAction(action)
                )
            )
        }

        var next = state
        // Each card reducer returns the state unchanged unless action/module match, so at most one
        // of them applies.
        next = reduceScheduleQueryCard(next, event)
        next = reduceScheduleCreateCard(next, event)

        val effects = mutableListOf<VoiceUiEffect>()
        effects.add(VoiceUiEffect.MarkReplyProgress())
        effects.add(VoiceUiEffect.HandleClientAction(action))

        // query/schedule: persist the card against the latest user message.
        if (event.action == "query" && event.module == "schedule") {
            val query = parseScheduleQueryParams(event.params)
            // This is the position among USER messages, not an index into messages. For example,
            // [USER, AGENT, USER, AGENT card] gives count 2 and index 1. The cards added above are
            // AGENT messages, so the count is unchanged.
            val userTurnCount = next.messages.count { it.role == Role.USER }
            val scheduleUserIdx = userTurnCount - 1
            // With no user message the index is -1, and no persist effect is emitted.
            if (query != null && scheduleUserIdx >= 0) {
                effects.add(
                    VoiceUiEffect.PersistScheduleQueryCard(
                        query = query,
                        userMessageIndex = scheduleUserIdx
                    )
                )
            }
        }

        if (event.action == "create" && event.module == "schedule") {
            val idem = createScheduleIdempotencyKey(event.params)
            // Checked against the incoming state, not next: next already holds the card this
            // action just added or merged, so it would always match. Only a key seen before this
            // action counts as a duplicate, and a null key never does.
            val duplicate = state.messages.any {
                it.scheduleCreate?.idempotencyKey == idem && idem != null
            }
            // Looked up in next so the freshly merged draft is found. Without a key, the last
            // schedule-create card of any turn is taken.
            val draft = next.messages.lastOrNull {
                it.scheduleCreate != null && (idem == null || it.scheduleCreate?.idempotencyKey == idem)
            }?.scheduleCreate
            if (!duplicate && draft != null &&
                (draft.status == VoiceScheduleCreateStatus.PENDING ||
                    draft.status == VoiceScheduleCreateStatus.FAILED)
            ) {
                // Only PENDING or FAILED drafts are auto-confirmed. A status kept by the merge in
                // reduceScheduleCreateCard is not confirmed again.
                effects.add(VoiceUiEffect.AutoConfirmScheduleCreate(draft.draftId))
            }
        }

        return VoiceReduceResult(next, effects)
    }

    private fun reduceScheduleQueryCard(
        state: VoiceUiState,
        event: VoiceUiEvent.ClientAction
    ): VoiceUiState {
        if (event.action != "query" || event.module != "schedule") return state
        val query = parseScheduleQueryParams(event.params)
        if (query == null) {
            VoiceRtcDiag.w(
                "VoiceClientAction",
                "query/schedule params unparsable, skip card keys=${event.params.keys} itemsType=${event.params["items"]?.javaClass?.simpleName}"
            )
            return state
        }
        val updated = state.messages.toMutableList()
        val lastUserIndex = updated.indexOfLast { it.role == Role.USER }
        // With no user message this is 0, so the whole list is searched. A card after the latest
        // user turn is replaced in place; a new user turn gets a new card.
        val replaceFrom = (lastUserIndex + 1).coerceAtLeast(0)
        // A null event turnId matches any query card in that range.
        val existingIndex = updated.indices.lastOrNull { idx ->
            idx >= replaceFrom &&
                updated[idx].scheduleQuery != null &&
                (event.turnId == null || updated[idx].turnId == event.turnId)
        }
        val replacement = AIConvMessage(
            role = Role.AGENT,
            text = "",
            turnId = event.turnId,
            scheduleQuery = query
        )
        if (existingIndex != null) {
            // The original timestamp is kept, so the replaced card keeps its place and time.
            updated[existingIndex] = replacement.copy(
                timestamp = updated[existingIndex].timestamp
            )
        } else {
            updated.add(replacement)
        }
        VoiceRtcDiag.i(
            "VoiceClientAction",
            "ui schedule query card items=${query.items.size} " +
                "rangeLabel=${query.rangeLabel} hasMore=${query.hasMore} " +
                "countComplete=${query.countComplete} turnId=${event.turnId} " +
                "replaced=${existingIndex != null}"
        )
        return state.copy(messages = updated)
    }

    private fun reduceScheduleCreateCard(
        state: VoiceUiState,
        event: VoiceUiEvent.ClientAction
    ): VoiceUiState {
        if (event.action != "create" || event.module != "schedule") return state
        val parsedDraft = parseScheduleCreateDraft(event.params)
        // A null draft is logged as a missing title, and the state is returned unchanged.
        if (parsedDraft == null) {
            VoiceRtcDiag.w(
                "VoiceClientAction",
                "create/schedule missing title, skip confirm card"
            )
            return state
        }
        val updated = state.messages.toMutableList()
        val lastUserIndex = updated.indexOfLast { it.role == Role.USER }
        val replaceFrom = (lastUserIndex + 1).coerceAtLeast(0)
        val idempotencyKey = parsedDraft.idempotencyKey
        // With an idempotency key any earlier card with that key matches; otherwise only cards after the last user turn.
        val existingIndex = updated.indices.lastOrNull { idx ->
            if (updated[idx].scheduleCreate == null) return@lastOrNull false
            if (idempotencyKey != null) {
                updated[idx].scheduleCreate?.idempotencyKey == idempotencyKey
            } else {
                idx >= replaceFrom && (event.turnId == null || updated[idx].turnId == event.turnId)
            }
        }
        val replacement = AIConvMessage(
            role = Role.AGENT,
            text = "",
            turnId = event.turnId,
            scheduleCreate = parsedDraft
        )
        if (existingIndex != null) {
            val previousDraft = updated[existingIndex].scheduleCreate
            // The card is rebuilt from the new params, but draftId, any non-PENDING status and
            // createdEventId carry over. A repeated create therefore cannot reset an advanced card
            // back to PENDING or lose its created event id.
            val mergedDraft = previousDraft?.let { previous ->
                parsedDraft.copy(
                    draftId = previous.draftId,
                    status = if (previous.status != VoiceScheduleCreateStatus.PENDING) {
                        previous.status
                    } else {
                        parsedDraft.status
                    },
                    createdEventId = previous.createdEventId ?: parsedDraft.createdEventId
                )
            } ?: parsedDraft
            updated[existingIndex] = replacement.copy(
                timestamp = updated[existingIndex].timestamp,
                scheduleCreate = mergedDraft
            )
        } else {
            updated.add(replacement)
        }
        VoiceRtcDiag.i(
            "VoiceClientAction",
            "ui schedule create card title=${VoiceRtcDiag.preview(parsedDraft.title)} " +
                "start=${parsedDraft.startTime} end=${parsedDraft.endTime} " +
                "draftId=${parsedDraft.draftId} turnId=${event.turnId} " +
                "replaced=${existingIndex != null}"
        )
        return state.copy(messages = updated)
    }
}
