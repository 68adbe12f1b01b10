package com.example.dymestyandroid.ai.realtime

// This file holds part of VoiceUiReducer: the handlers that reduce server state, speech start and end,
// user waiting, held transcripts, and appended thinking text into a new VoiceUiState and its effects.
// Members used here but declared in other parts of the class:
//   internal fun clearAssistantStreaming(state: VoiceUiState, clearPending: Boolean): VoiceUiState
//   private fun closeTextAppendWindow(state: VoiceUiState, reason: String): VoiceUiState
//   private fun bindTextInputTurnId(state: VoiceUiState, serverTurnId: String?): VoiceUiState
//   private fun upsertUserTurn(state: VoiceUiState, text: String, turnId: String?, revision: Int?, utteranceId: String?, isFinal: Boolean, appendMode: Boolean): VoiceUiState
//   private fun replaceUserBubbleText(state: VoiceUiState, text: String?, turnId: String?): VoiceUiState
//   private fun openGreetingStreaming(state: VoiceUiState, epoch: Int?): VoiceUiState
//   private fun closeGreetingStreaming(state: VoiceUiState, reason: String): VoiceUiState
//   private fun bindGreetingEpoch(state: VoiceUiState, epoch: Int): VoiceUiState
//   private fun removeTrailingIncompleteAssistant(state: VoiceUiState): VoiceUiState
class VoiceUiReducer {

    private fun reduceState(state: VoiceUiState, event: VoiceUiEvent.ServerState): VoiceReduceResult {
        // Unknown server states leave state unchanged and only log.
        val next = VoiceSessionPhase.fromServerState(event.state)
            ?: return VoiceReduceResult(state, listOf(VoiceUiEffect.LogIgnore("state:${event.state}")))

        val effects = mutableListOf<VoiceUiEffect>()
        val isWaitPhrase = next == VoiceSessionPhase.Listening && event.reason.equals("wait_phrase", true)
        // Wait-phrase hold survives only into UserSpeaking. Every other phase clears it, because
        // holding is false there.
        val holding = isWaitPhrase || (state.waitPhraseActive && next == VoiceSessionPhase.UserSpeaking)
        val statusMessage = when {
            isWaitPhrase -> "voice.status.waitingForMore"
            else -> null
        }
        // inputClosed is sticky: once true it stays true, and Ending forces it. recoverableError
        // is cleared only on Listening.
        var nextState = state.copy(
            phase = next,
            recoverableError = if (next == VoiceSessionPhase.Listening) null else state.recoverableError,
            activeTurnId = event.turnId ?: state.activeTurnId,
            activeRevision = event.revision ?: state.activeRevision,
            activeEpoch = event.epoch ?: state.activeEpoch,
            waitPhraseActive = holding,
            statusMessage = statusMessage,
            inputClosed = state.inputClosed || event.inputClosed || next == VoiceSessionPhase.Ending,
        )

        // Agent audio is still being decoded, so stay in the speaking phase.
        if (next == VoiceSessionPhase.Listening && nextState.remoteAgentAudioDecoding) {
            nextState = nextState.copy(
                phase = VoiceSessionPhase.Speaking,
            )
        }

        // Emitted only when input goes from open to closed. inputClosed never reverts here, so
        // repeated events do not resend it.
        if (nextState.inputClosed && !state.inputClosed) {
            effects.add(VoiceUiEffect.CloseSessionInput)
        }

        when (next) {
            VoiceSessionPhase.Ending -> {
                // A null or blank reason falls back to "voice_command".
                effects.add(
                    VoiceUiEffect.MarkServerEnding(event.reason?.takeIf { it.isNotBlank() } ?: "voice_command"),
                )
                // Ending always yields exactly one CloseSessionInput. The transition check adds it
                // when input was open, and this adds it when input was already closed.
                if (VoiceUiEffect.CloseSessionInput !in effects) {
                    effects.add(VoiceUiEffect.CloseSessionInput)
                }
            }

            VoiceSessionPhase.Ended -> {
                effects.add(VoiceUiEffect.ClearServerEndingWatch)
                effects.add(VoiceUiEffect.EndSession(event.reason?.takeIf { it.isNotBlank() } ?: "voice_command"))
            }

            VoiceSessionPhase.Greeting -> {
                nextState = openGreetingStreaming(nextState, event.epoch)
                val hardMuted = nextState.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard
                // Under hard suppression the greeting neither unmutes the agent nor marks audio as
                // decoding.
                if (!hardMuted) {
                    nextState = nextState.copy(
                        agentMuted = false,
                        remoteAgentAudioDecoding = true,
                    )
                    effects.add(VoiceUiEffect.MuteAgent(muted = false))
                    effects.add(VoiceUiEffect.MaybeSendFirstAudioPlayed)
                }
            }

            VoiceSessionPhase.Speaking -> {
                // Greeting epoch is bound only while the greeting stream is open and the first
                // listen has not happened.
                if (nextState.greetingStreamingOpen && !nextState.didFinishGreetingListen && event.epoch != null) {
                    nextState = bindGreetingEpoch(nextState, event.epoch)
                }
                val hardMuted = nextState.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard
                // Any output mode other than "text_only" counts as a reply in progress. In
                // text_only it counts only while agent text is pending.
                val replyInProgress = nextState.outputMode != "text_only" || nextState.isAgentTextPending()
                if (!hardMuted) {
                    nextState = nextState.copy(
                        agentReplyInProgress = replyInProgress,
                        agentMuted = false,
                        waitPhraseActive = false,
                        remoteAgentAudioDecoding = true,
                    )
                    effects.add(VoiceUiEffect.MuteAgent(muted = false))
                    effects.add(VoiceUiEffect.MaybeSendFirstAudioPlayed)
                } else {
                    nextState = nextState.copy(
                        agentReplyInProgress = replyInProgress,
                        waitPhraseActive = false,
                        remoteAgentAudioDecoding = true,
                    )
                }
            }

            VoiceSessionPhase.Listening -> {
                val hardMuted = nextState.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard
                // Reaching Listening ends the greeting phase for good and drops deferred playback.
                // Soft suppression is lifted, but Hard is kept along with agentMuted.
                nextState = nextState.copy(
                    didFinishGreetingListen = true,
                    deferredPlaybackReadyTurnId = null,
                    deferredPlaybackReadyEpoch = null,
                    agentReplyInProgress = false,
                    agentMuted = hardMuted,
                    agentPlaybackSuppressed = if (hardMuted) {
                        nextState.agentPlaybackSuppressed
                    } else {
                        AgentPlaybackSuppression.None
                    },
                )
                nextState = closeGreetingStreaming(nextState, reason = "state_listening")
                nextState = closeTextAppendWindow(nextState, reason = "state_listening")
                // Agent audio has finished decoding, so leave the speaking phase.
                if (!nextState.remoteAgentAudioDecoding && state.phase == VoiceSessionPhase.Speaking) {
                    nextState = nextState.copy(phase = VoiceSessionPhase.Listening)
                }
                if (nextState.agentPlaybackSuppressed != AgentPlaybackSuppression.Hard) {
                    effects.add(VoiceUiEffect.MuteAgent(muted = false))
                }
                // Uplink is requested only while input is open, so a closing session is not
                // re-opened.
                if (!nextState.inputClosed) {
                    effects.add(VoiceUiEffect.EnsureUplink(reason = "state_listening"))
                }
            }

            VoiceSessionPhase.UserSpeaking -> {
                // A server ending watch is cleared only while input is still open.
                if (!nextState.inputClosed) {
                    effects.add(VoiceUiEffect.ClearServerEndingWatch)
                }
                nextState = closeGreetingStreaming(nextState, reason = "user_speaking")
                // In append mode the server turn id is tied to the typed-text turn, and becomes
                // the candidate user turn if present.
                if (event.appendMode && nextState.textAppendWindowOpen) {
                    nextState = bindTextInputTurnId(nextState, event.turnId)
                    if (event.turnId != null) {
                        nextState = nextState.copy(candidateUserTurnId = event.turnId)
                    }
                }
            }

            VoiceSessionPhase.Thinking -> {
                nextState = if (nextState.agentPlaybackSuppressed != AgentPlaybackSuppression.Hard) {
                    nextState.copy(
                        agentReplyInProgress = true,
                        agentMuted = false,
                        waitPhraseActive = false,
                    )
                } else {
                    nextState.copy(
                        agentReplyInProgress = true,
                        waitPhraseActive = false,
                    )
                }
                if (nextState.agentPlaybackSuppressed != AgentPlaybackSuppression.Hard) {
                    effects.add(VoiceUiEffect.MuteAgent(muted = false))
                }
                effects.add(VoiceUiEffect.ExtendReplyWatch(reason = "state_thinking"))
                // Replacement needs mode "replace" (any case) and non-blank text. Otherwise the
                // bubble is untouched.
                if (event.userTextMode.equals("replace", true) &&
                    !event.userText.isNullOrBlank()
                ) {
                    nextState = replaceUserBubbleText(nextState, event.userText, event.turnId)
                }
            }

            else -> {
                if (next != VoiceSessionPhase.Listening && next != VoiceSessionPhase.UserSpeaking) {
                    nextState = nextState.copy(waitPhraseActive = false)
                }
            }
        }

        return VoiceReduceResult(nextState, effects)
    }

    private fun reduceSpeechStart(state: VoiceUiState, event: VoiceUiEvent.SpeechStart): VoiceReduceResult {
        val effects = mutableListOf<VoiceUiEffect>()
        // Emitted on every speech start, interrupted or not.
        effects.add(VoiceUiEffect.ClearServerEndingWatch)

        // Barge-in case: assistant streaming and pending text are dropped, and playback is
        // hard-suppressed until a later Listening state. Hard suppression is kept there, so agent
        // audio stays muted.
        if (event.interrupted) {
            var nextState = clearAssistantStreaming(state, clearPending = true)
            nextState = nextState.copy(
                phase = VoiceSessionPhase.UserSpeaking,
                didFinishGreetingListen = true,
                agentMuted = true,
                agentPlaybackSuppressed = AgentPlaybackSuppression.Hard,
                activeTurnId = event.turnId ?: state.activeTurnId,
                activeUtteranceId = event.utteranceId ?: state.activeUtteranceId,
                candidateUserTurnId = event.turnId ?: state.candidateUserTurnId,
                candidateUtteranceId = event.utteranceId ?: state.candidateUtteranceId,
                statusMessage = null,
            )
            nextState = closeGreetingStreaming(nextState, reason = "speech_start_interrupted")
            effects.add(VoiceUiEffect.MuteAgent(muted = true))
            return VoiceReduceResult(nextState, effects)
        }

        val nextState = state.copy(
            phase = VoiceSessionPhase.UserSpeaking,
            activeTurnId = event.turnId ?: state.activeTurnId,
            activeUtteranceId = event.utteranceId ?: state.activeUtteranceId,
            candidateUserTurnId = event.turnId ?: state.candidateUserTurnId,
            candidateUtteranceId = event.utteranceId ?: state.candidateUtteranceId,
            statusMessage = null,
        )
        return VoiceReduceResult(nextState, effects)
    }

    /**
     * Only UserSpeaking drops back to Listening. Other phases stay, and no effects are emitted.
     */
    private fun reduceSpeechEnd(state: VoiceUiState, event: VoiceUiEvent.SpeechEnd): VoiceReduceResult {
        return VoiceReduceResult(
            state.copy(
                phase = if (state.phase == VoiceSessionPhase.UserSpeaking) {
                    VoiceSessionPhase.Listening
                } else {
                    state.phase
                },
                activeUtteranceId = event.utteranceId ?: state.activeUtteranceId,
            ),
        )
    }

    private fun reduceUserWaiting(state: VoiceUiState, event: VoiceUiEvent.UserWaiting): VoiceReduceResult {
        // Forces Listening from any phase and stops the reply indicator.
        val nextState = state.copy(
            phase = VoiceSessionPhase.Listening,
            partialTranscript = event.text ?: event.pendingText ?: state.partialTranscript,
            statusMessage = "voice.status.userWaiting",
            agentReplyInProgress = false,
        )
        val effects = listOf(VoiceUiEffect.EnsureUplink(reason = "user_waiting"))
        return VoiceReduceResult(nextState, effects)
    }

    private fun reduceTranscriptHeld(state: VoiceUiState, event: VoiceUiEvent.TranscriptHeld): VoiceReduceResult {
        var nextState = state.copy(
            phase = VoiceSessionPhase.EndCandidate,
            partialTranscript = event.text ?: state.partialTranscript,
            statusMessage = "voice.status.transcriptHeld",
            activeUtteranceId = event.utteranceId ?: state.activeUtteranceId,
            agentReplyInProgress = false,
        )
        // Held text is trimmed. Null or blank text updates status and phase but adds no user turn.
        val holdText = event.text?.trim().orEmpty()
        if (holdText.isNotEmpty()) {
            // Turn id falls back from active to candidate. There is no revision, it is not final,
            // and it replaces rather than appends.
            nextState = upsertUserTurn(
                nextState,
                holdText,
                nextState.activeTurnId ?: nextState.candidateUserTurnId,
                null,
                event.utteranceId ?: nextState.activeUtteranceId,
                false,
                false,
            )
        }
        val effects = listOf(VoiceUiEffect.EnsureUplink(reason = "transcript_held"))
        return VoiceReduceResult(
            nextState,
            effects,
        )
    }

    private fun reduceThinkingAppend(state: VoiceUiState, event: VoiceUiEvent.ThinkingAppend): VoiceReduceResult {
        // With the append window closed the event is ignored entirely: state unchanged, no
        // effects.
        if (!state.textAppendWindowOpen) return VoiceReduceResult(state)
        var nextState = bindTextInputTurnId(state, event.turnId)
        nextState = nextState.copy(
            statusMessage = "voice.status.updatingRequest",
            agentReplyInProgress = true,
        )
        val appendText = event.text
        if (!appendText.isNullOrBlank()) {
            // Appended text joins the current user turn. The turn id falls back to the last
            // typed-text turn.
            nextState = upsertUserTurn(
                nextState,
                appendText,
                event.turnId ?: nextState.lastTextInputTurnId,
                event.revision,
                event.utteranceId,
                false,
                true,
            )
        }
        // The incomplete assistant turn is dropped before streaming is cleared. clearPending =
        // false keeps pending agent text for the extended reply.
        var cleared = removeTrailingIncompleteAssistant(nextState)
        cleared = clearAssistantStreaming(cleared, clearPending = false)
        // Set again after the clears so the result always reports a reply in progress, whatever
        // those helpers left.
        cleared = cleared.copy(
            agentReplyInProgress = true,
        )
        return VoiceReduceResult(
            cleared,
            listOf(VoiceUiEffect.ExtendReplyWatch(reason = "thinking_append")),
        )
    }

}
