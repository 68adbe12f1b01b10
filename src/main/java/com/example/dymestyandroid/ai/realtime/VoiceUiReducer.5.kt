package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage
import kotlin.math.max

/**
 * UI state reducer for the voice realtime state machine.
 */
class VoiceUiReducer {

    private fun reduceAgentSessionEnd(
        state: VoiceUiState,
        event: VoiceUiEvent.AgentSessionEnd
    ): VoiceReduceResult {
        // A null or blank reason becomes "agent_decision", so MarkServerEnding always carries a
        // non-empty reason.
        val reason = event.reason?.takeIf { it.isNotBlank() } ?: "agent_decision"
        // An audio-output failure can show up in either the reason or the detail, so both are
        // checked.
        val audioOutputFailed = VoiceAudioPolicy.isAudioOutputFailed(reason) ||
            VoiceAudioPolicy.isAudioOutputFailed(event.detail)
        // Input closure is sticky: once the state is closed it stays closed, and a pending end
        // closes it too.
        val inputClosed = event.inputClosed || event.pending || state.inputClosed

        var next = state
        if (audioOutputFailed) {
            next = next.copy(
                displayMode = "text_only",
                recoverableError = VoiceRecoverableError(
                    i18nKey = "voice.error.audioOutputFailed",
                    recovery = VoiceErrorRecovery.TextFallback,
                    textFallback = true
                )
            )
        }

        next = next.copy(
            inputClosed = inputClosed,
            phase = VoiceSessionPhase.Ending,
            activeTurnId = event.turnId ?: next.activeTurnId,
            activeRevision = event.revision ?: next.activeRevision,
            activeEpoch = event.epoch ?: next.activeEpoch,
            statusMessageKey = null
        )
        val effects = buildList {
            // CloseSessionInput is emitted only when input goes from open to closed, so repeated
            // end events don't close input twice.
            if (inputClosed && !state.inputClosed) add(VoiceUiEffect.CloseSessionInput)
            add(VoiceUiEffect.MarkServerEnding(reason))
        }
        return VoiceReduceResult(next, effects)
    }

    private fun reduceConversationEnd(
        state: VoiceUiState,
        event: VoiceUiEvent.ConversationEnd
    ): VoiceReduceResult {
        // A null or blank reason becomes "voice_command".
        val reason = event.reason?.takeIf { it.isNotBlank() } ?: "voice_command"
        val next = state.copy(
            inputClosed = true,
            playbackCompletionSignalPending = event.playbackStatus,
            phase = VoiceSessionPhase.Ending,
            statusMessageKey = null
        )
        // The server ending is marked before EndSession is emitted, in that order.
        return VoiceReduceResult(
            state = next,
            effects = listOf(
                VoiceUiEffect.MarkServerEnding(reason),
                VoiceUiEffect.EndSession(reason)
            )
        )
    }

    private fun reduceClientPlaybackReady(
        state: VoiceUiState,
        event: VoiceUiEvent.ClientPlaybackReady
    ): VoiceReduceResult =
        VoiceReduceResult(
            state = applyPlaybackAckCapability(
                state = state,
                capabilitiesPresent = event.capabilitiesPresent,
                ack = event.capabilitiesPlaybackCompletionAck
            ),
            effects = listOf(
                VoiceUiEffect.ApplyPlaybackCompletionAckCapability(
                    present = event.capabilitiesPresent,
                    ack = event.capabilitiesPlaybackCompletionAck,
                    source = "client_playback_ready"
                )
            )
        )

    private fun applyPlaybackAckCapability(
        state: VoiceUiState,
        capabilitiesPresent: Boolean,
        ack: Boolean?
    ): VoiceUiState {
        // Once locked, later capability reports from either source are ignored.
        if (state.playbackCompletionAckCapabilityLocked) return state
        // Declared becomes true even when no capabilities were sent. Confirmed needs both presence
        // and an ack of exactly true, so a null ack counts as unconfirmed.
        return state.copy(
            playbackCompletionAckCapabilityDeclared = true,
            playbackCompletionAckConfirmed = capabilitiesPresent && ack == true
        )
    }

    private fun reduceSessionResumed(
        state: VoiceUiState,
        event: VoiceUiEvent.SessionResumed
    ): VoiceReduceResult {
        val effects = mutableListOf<VoiceUiEffect>()
        effects += VoiceUiEffect.OnGenerationBump(event.generation)
        effects += VoiceUiEffect.RecoverAfterRtc("session_resumed")

        // Passing true also drops tool progress and the pending-text flag.
        var next = clearAssistantStreaming(state, true)
        // maxEpoch never goes down. With maxEpoch 7 and a resumed epoch of 5, maxEpoch stays 7
        // while activeEpoch becomes 5.
        next = closeTextAppendWindow(
            next.copy(
                generation = event.generation,
                turnState = "",
                maxEpoch = event.epoch?.let { max(next.maxEpoch, it) } ?: next.maxEpoch,
                activeEpoch = event.epoch ?: next.activeEpoch,
                recoverableError = null,
                toolProgressText = null,
                toolProgressMessageKey = null,
                candidateUserTurnId = null,
                statusMessageKey = "voice.status.reconnected",
                statusMessageText = null
            ),
            "session_resumed"
        )

        // Any other recovery point leaves the phase unchanged and adds no uplink effect.
        when (event.recoveryPoint) {
            "listening" -> {
                // If the server state is not recognised, the current phase is kept.
                next = next.copy(
                    phase = VoiceSessionPhase.fromServerState(event.recoveryPoint) ?: next.phase
                )
                effects += VoiceUiEffect.EnsureUplink("session_resumed_${event.recoveryPoint}")
            }
            "speaking" -> {
                // Hard suppression keeps the agent muted, so only the phase moves to Speaking.
                if (next.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard) {
                    next = next.copy(
                        phase = VoiceSessionPhase.Speaking
                    )
                } else {
                    next = next.copy(
                        isAgentMuted = false,
                        phase = VoiceSessionPhase.Speaking
                    )
                    effects += VoiceUiEffect.MuteAgent(false)
                }
            }
            "waiting_ready" -> {
                next = next.copy(
                    phase = VoiceSessionPhase.fromServerState(event.recoveryPoint) ?: next.phase
                )
                effects += VoiceUiEffect.EnsureUplink("session_resumed_${event.recoveryPoint}")
            }
            else -> Unit
        }
        return VoiceReduceResult(next, effects)
    }

    private fun reduceControlSnapshot(
        state: VoiceUiState,
        event: VoiceUiEvent.ControlSnapshot
    ): VoiceReduceResult {
        var next = clearAssistantStreaming(state, true)
        val phase = event.state?.let { VoiceSessionPhase.fromServerState(it) }
        // A snapshot reporting the Ending state or carrying a playback completion closes input, on
        // top of any earlier closure.
        val endedByState = phase == VoiceSessionPhase.Ending
        val inputClosed = state.inputClosed ||
            event.inputClosed ||
            endedByState ||
            event.playbackCompletion != null
        // Generation 0 or below keeps the current one. The assistant text is replaced outright,
        // and becomes empty when the snapshot has none.
        next = next.copy(
            generation = event.generation.takeIf { it > 0L } ?: next.generation,
            turnState = "",
            phase = phase ?: next.phase,
            toolProgressText = null,
            toolProgressMessageKey = null,
            isAgentTextPending = false,
            recoverableError = null,
            activeTurnId = event.turnId ?: next.activeTurnId,
            activeEpoch = event.epoch ?: next.activeEpoch,
            maxEpoch = event.epoch?.let { max(next.maxEpoch, it) } ?: next.maxEpoch,
            currentAssistantText = event.assistantText ?: "",
            currentAssistantTurnId = event.turnId ?: next.currentAssistantTurnId,
            currentAssistantEpoch = event.epoch ?: next.currentAssistantEpoch,
            candidateUserTurnId = null,
            statusMessageText = null,
            statusMessageKey = null,
            audioPolicyVersion = event.audioPolicyVersion
                ?.let { VoiceAudioPolicy.normalizeNegotiatedVersion(it) }
                ?: next.audioPolicyVersion,
            audioPolicyApplied = event.audioPolicyApplied ?: next.audioPolicyApplied,
            inputClosed = inputClosed
        )
        // A capabilities object counts as present even if its ack is null.
        event.capabilities?.let {
            next = applyPlaybackAckCapability(next, capabilitiesPresent = true, ack = it.playbackCompletionAck)
        }
        val userText = event.userText
        // User text is not added once input is closed, including when this snapshot itself closed
        // it.
        if (!userText.isNullOrBlank() && !inputClosed) {
            next = upsertUserTurn(
                state = next,
                text = userText,
                turnId = event.turnId,
                revision = null,
                utteranceId = null,
                isFinal = true,
                appendMode = false
            )
        }
        val assistantText = event.assistantText
        if (!assistantText.isNullOrBlank()) {
            next = upsertTrailingAssistant(
                state = next,
                text = assistantText,
                turnId = event.turnId,
                isPartial = false
            )
        }

        val effects = buildList {
            // The check compares against the incoming state, so only a transition emits
            // CloseSessionInput.
            if (inputClosed && !state.inputClosed) add(VoiceUiEffect.CloseSessionInput)
            if (endedByState || event.playbackCompletion != null) {
                add(VoiceUiEffect.MarkServerEnding("control_snapshot"))
            }
            event.playbackCompletion?.let { add(VoiceUiEffect.BindPlaybackCompletion(it)) }
            if (event.capabilities != null) {
                add(
                    VoiceUiEffect.ApplyPlaybackCompletionAckCapability(
                        present = true,
                        ack = event.capabilities.playbackCompletionAck,
                        source = "control_snapshot"
                    )
                )
            }
        }
        // Logs only whether a playback token is present, never its value.
        VoiceRtcDiag.d(
            "VoiceUiReducer",
            "control_snapshot gen=${event.generation} lastSeq=${event.lastEventSeq} " +
                "state=${event.state} phase=${next.phase} inputClosed=$inputClosed playbackCompletion=${event.playbackCompletion?.playbackToken != null} playbackAckConfirmed=${next.playbackCompletionAckConfirmed}"
        )
        return VoiceReduceResult(next, effects)
    }

    private fun reduceServerError(
        state: VoiceUiState,
        event: VoiceUiEvent.ServerError
    ): VoiceReduceResult {
        // An audio-output failure switches to text-only and ends the session without a notice. The
        // phase is left as it is.
        if (VoiceAudioPolicy.isAudioOutputFailed(event.message) ||
            VoiceAudioPolicy.isAudioOutputFailed(event.code)
        ) {
            val cleared = state.copy(
                toolProgressText = null,
                toolProgressMessageKey = null,
                isAgentTextPending = false,
                displayMode = "text_only",
                recoverableError = VoiceRecoverableError(
                    i18nKey = "voice.error.audioOutputFailed",
                    stage = event.stage,
                    requestId = event.requestId,
                    recovery = VoiceErrorRecovery.TextFallback,
                    textFallback = true
                )
            )
            return VoiceReduceResult(
                state = cleared,
                effects = listOf(
                    VoiceUiEffect.MarkReplyProgress(true),
                    VoiceUiEffect.EndSession("audio_output_failed", playNotice = false)
                )
            )
        }
        val mapped = VoiceUiI18n.mapErrorStage(event.stage)
        // Reply progress is always marked as connected, whatever the error stage.
        val effects = mutableListOf<VoiceUiEffect>(VoiceUiEffect.MarkReplyProgress(connected = true))
        var next = state.copy(
            toolProgressText = null,
            toolProgressMessageKey = null,
            isAgentTextPending = false,
            recoverableError = VoiceRecoverableError(
                i18nKey = mapped.i18nKey,
                stage = event.stage,
                requestId = event.requestId,
                recovery = mapped.recovery,
                textFallback = mapped.textFallback
            )
        )
        // Only stages mapped to return to listening unmute the agent and clear pending guidance.
        if (mapped.returnToListening) {
            next = next.copy(
                phase = VoiceSessionPhase.Listening,
                isAgentMuted = false,
                isAgentGuidancePending = false
            )
            effects += VoiceUiEffect.MuteAgent(false)
        }
        return VoiceReduceResult(
            state = next,
            effects = effects
        )
    }

    internal fun clearAssistantStreaming(
        state: VoiceUiState,
        clearPending: Boolean
    ): VoiceUiState {
        // When clearPending is set, takeIf yields null for both tool-progress fields. A
        // currentAssistantEpoch of -1 together with a null turn id marks that no assistant stream
        // is active.
        return state.copy(
            toolProgressText = state.toolProgressText.takeIf { !clearPending },
            isAgentTextPending = if (clearPending) false else state.isAgentTextPending,
            toolProgressMessageKey = state.toolProgressMessageKey.takeIf { !clearPending },
            currentAssistantEpoch = -1,
            currentAssistantText = "",
            currentAssistantTurnId = null
        )
    }

    /**
     * Closes the text-input append window and drops its turn id and content bookkeeping, so the
     * next finalized transcript is not appended to the previous text turn.
     */
    private fun closeTextAppendWindow(state: VoiceUiState, reason: String): VoiceUiState {
        // An already-closed window is returned as the same instance, with no copy.
        if (!state.textAppendWindowOpen && state.lastTextInputTurnId == null &&
            state.lastTextInputContent == null
        ) {
            return state
        }
        return state.copy(
            lastTextInputTurnId = null,
            lastTextInputContent = null,
            textAppendWindowOpen = false
        )
    }

    /**
     * While the text-input append window is open, binds the server's turn id to the text input.
     * If a different local id is already bound, the user messages are remapped via [remapUserTurnId].
     */
    private fun bindTextInputTurnId(state: VoiceUiState, serverTurnId: String?): VoiceUiState {
        if (!state.textAppendWindowOpen) return state
        // A null or blank server id leaves the binding unchanged.
        val server = serverTurnId?.takeIf { it.isNotBlank() } ?: return state
        val current = state.lastTextInputTurnId
        return when {
            // No text turn id bound yet: take the server's.
            current == null -> state.copy(lastTextInputTurnId = server)
            // The ids already match, so nothing is remapped.
            current == server -> state
            else -> remapUserTurnId(state, from = current, to = server)
        }
    }

    /** Rewrites the turnId of user messages (and the matching bookkeeping ids) from [from] to [to]. */
    private fun remapUserTurnId(state: VoiceUiState, from: String?, to: String): VoiceUiState {
        // A null from matches user messages that have no turn id.
        if (from == to) return state
        val remapped = state.messages.map { msg ->
            if (msg.role == AIConvMessage.Role.USER && msg.turnId == from) {
                msg.copy(turnId = to)
            } else {
                msg
            }
        }
        // The bookkeeping ids follow the remap, so later lookups by the old id switch to the new
        // one.
        val nextLastTextInputTurnId = if (state.lastTextInputTurnId == from) to else state.lastTextInputTurnId
        val nextCandidateUserTurnId = if (state.candidateUserTurnId == from) to else state.candidateUserTurnId
        return state.copy(
            messages = remapped,
            lastTextInputTurnId = nextLastTextInputTurnId,
            candidateUserTurnId = nextCandidateUserTurnId
        )
    }

    private fun resolveTranscriptTurnId(
        state: VoiceUiState,
        rawTurnId: String?,
        rawContent: String?,
        appendMode: Boolean,
        source: String?
    ): String? {
        val lastTextInputTurnId = state.lastTextInputTurnId
        // A null source compares unequal, so it is not treated as text.
        val isTextSource = source.equals("text", ignoreCase = true)
        if (appendMode && state.textAppendWindowOpen) {
            // Inside the append window the bound text turn id wins over the server's.
            if (rawTurnId != null) return lastTextInputTurnId ?: rawTurnId
            // With no id bound, append mode falls back to the candidate user turn, which may be
            // null.
            return lastTextInputTurnId ?: state.candidateUserTurnId
        }
        // Outside the append window the server's id is used as is, even when it is null.
        if (!state.textAppendWindowOpen) return rawTurnId
        // A text-sourced transcript, or one repeating the last text input, without its own id
        // joins the last text turn.
        if (rawTurnId == null && lastTextInputTurnId != null &&
            (isTextSource || rawContent == state.lastTextInputContent)
        ) {
            return lastTextInputTurnId
        }
        return rawTurnId
    }

}
