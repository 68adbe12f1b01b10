/*
 * Turns each incoming VoiceUiEvent into a new VoiceUiState plus an ordered list of VoiceUiEffect
 * values, and never changes the state passed in. Every branch builds its result with copy, so
 * events are applied one at a time and each returned state is fed into the next call. reduce
 * dispatches on the event type to private handlers. These share helpers that edit the message
 * timeline (user bubbles, the trailing assistant bubble, the greeting bubble and schedule cards)
 * and the bookkeeping around it: epochs, the text-input append window, greeting flags and playback
 * suppression. Assistant text tagged with a non-negative epoch below maxEpoch is discarded, and
 * every handler that touches maxEpoch only raises it, until ClearSession rebuilds the whole state.
 * Apart from VoiceRtcDiag logging, all side work is only described as effects for the caller to
 * run.
 */
package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage
import com.example.dymestyandroid.ai.AIConvMessage.Role
import java.util.Locale
import kotlin.math.max

// Maps each VoiceUiEvent to the next VoiceUiState and the effects to run.
object VoiceUiReducer {
  /**
   * Turn id of the greeting bubble. The helpers below compare turnId against the same literal
   * "turn_greeting" rather than this constant, so changing the value here alone would not move the
   * greeting bubble's id.
   */
  const val TURN_GREETING = "turn_greeting"
  /**
   * Canonical handoff greeting. isHiddenVoiceSwitchHandoffGreeting matches it exactly ignoring
   * case and also loosely, and any text it matches is kept out of the greeting and assistant
   * bubbles by the prefill, greeting and trailing-assistant paths.
   */
  const val VOICE_SWITCH_HANDOFF_GREETING = "Switched to voice. Let's continue."

  // True when the text is the greeting shown after switching from text to voice,
  // matched loosely over case, apostrophes and punctuation.
  fun isHiddenVoiceSwitchHandoffGreeting(text: String?): Boolean {
    // Null and whitespace-only input both become the empty string and are never treated as the
    // handoff greeting.
    val trimmed = text?.trim().orEmpty()
    if (trimmed.isEmpty()) return false
    if (trimmed.equals(VOICE_SWITCH_HANDOFF_GREETING, ignoreCase = true)) return true
    // Lowercasing uses Locale.ROOT so the result does not depend on the device language. Curly
    // single quotes become a straight apostrophe, and each run of whitespace or ASCII and CJK
    // sentence punctuation becomes one space. Example: "Switched to voice. Let’s continue!"
    // becomes "switched to voice let's continue".
    val normalized = trimmed
      .lowercase(Locale.ROOT)
      .replace('’', '\'')
      .replace('‘', '\'')
      .replace(Regex("[\\s,;.!?。！？、]+"), " ")
      .trim()
    // The two English forms are compared against the normalized text, while the two Chinese
    // phrases are searched as substrings of the trimmed original, so they match anywhere inside a
    // longer reply and need no normalization.
    if (normalized == "switched to voice let's continue" ||
      normalized == "switch to voice let's continue" ||
      trimmed.contains("已切换到语音") ||
      trimmed.contains("切换到语音")
    ) {
      return true
    }
    return normalized.contains("switched to voice") || normalized.contains("switch to voice")
  }

  /**
   * Single entry point. The when is exhaustive over VoiceUiEvent, so every new event type needs a
   * branch here. Simple events are reduced inline; the rest go to the private handlers below.
   * Effects in the result keep the order in which each branch added them.
   */
  fun reduce(state: VoiceUiState, event: VoiceUiEvent): VoiceReduceResult {
    return when (event) {
      is VoiceUiEvent.ServerState -> reduceState(state, event)
      is VoiceUiEvent.Transcript -> reduceTranscript(state, event)
      is VoiceUiEvent.SpeechStart -> reduceSpeechStart(state, event)
      is VoiceUiEvent.SpeechEnd -> reduceSpeechEnd(state, event)
      is VoiceUiEvent.UserWaiting -> reduceUserWaiting(state, event)
      is VoiceUiEvent.TranscriptHeld -> reduceTranscriptHeld(state, event)
      is VoiceUiEvent.ThinkingAppend -> reduceThinkingAppend(state, event)
      is VoiceUiEvent.AssistantDelta -> reduceAssistantDelta(state, event)
      is VoiceUiEvent.AssistantEnd -> reduceAssistantEnd(state, event)
      is VoiceUiEvent.AssistantAudioEnd -> reduceAssistantAudioEnd(state, event)
      is VoiceUiEvent.PlaybackCompletionRequired -> reducePlaybackCompletionRequired(state, event)
      is VoiceUiEvent.AssistantStart -> reduceAssistantStart(state, event)
      is VoiceUiEvent.VoiceSessionReady -> reduceVoiceSessionReady(state, event)
      is VoiceUiEvent.InterruptCandidate -> reduceInterruptCandidate(state, event)
      is VoiceUiEvent.InterruptCancelled -> reduceInterruptCancelled(state, event)
      is VoiceUiEvent.Interrupted -> reduceInterrupted(state, event)
      is VoiceUiEvent.ResponseCancelled -> reduceResponseCancelled(state, event)
      is VoiceUiEvent.LanguageLocked -> VoiceReduceResult(
        state.copy(confirmedLanguage = event.confirmedLanguage)
      )
      is VoiceUiEvent.ToolCall -> reduceToolCall(state, event)
      is VoiceUiEvent.LocationRequired -> reduceLocationRequired(state, event)
      is VoiceUiEvent.LocationSnapshot -> reduceLocationSnapshot(state, event)
      is VoiceUiEvent.ToolProgress -> reduceToolProgress(state, event)
      is VoiceUiEvent.ToolResult -> reduceToolResult(state, event)
      is VoiceUiEvent.ClientAction -> reduceClientAction(state, event)
      is VoiceUiEvent.AgentSessionEnd -> reduceAgentSessionEnd(state, event)
      is VoiceUiEvent.ConversationEnd -> reduceConversationEnd(state, event)
      is VoiceUiEvent.ClientPlaybackReady -> reduceClientPlaybackReady(state, event)
      is VoiceUiEvent.SessionResumed -> reduceSessionResumed(state, event)
      is VoiceUiEvent.ControlSnapshot -> reduceControlSnapshot(state, event)
      // A coming token expiry leaves state untouched and only asks for a RefreshToken effect. The
      // error branches that follow set recoverableError with an i18n key and a recovery mode; some
      // also emit an effect, such as RefreshAuthThenRecreate, RecreateSessionNewClientId or
      // EndSession without an agent end.
      VoiceUiEvent.TokenWillExpire -> VoiceReduceResult(state, listOf(VoiceUiEffect.RefreshToken))
      is VoiceUiEvent.ServerError -> reduceServerError(state, event)
      is VoiceUiEvent.AuthExpired -> VoiceReduceResult(
        state = state.copy(
          recoverableError = VoiceRecoverableError(
            i18nKey = "voice.error.authExpired",
            requestId = event.requestId,
            recovery = VoiceErrorRecovery.Retry
          )
        ),
        effects = listOf(VoiceUiEffect.RefreshAuthThenRecreate("auth_expired"))
      )
      is VoiceUiEvent.SessionRequestRejected -> VoiceReduceResult(
        state.copy(
          phase = VoiceSessionPhase.Idle,
          recoverableError = VoiceRecoverableError(
            i18nKey = "voice.error.sessionRequestRejected",
            requestId = event.requestId,
            recovery = VoiceErrorRecovery.None
          )
        )
      )
      is VoiceUiEvent.SessionNotFound -> VoiceReduceResult(
        state = state.copy(
          recoverableError = VoiceRecoverableError(
            i18nKey = "voice.error.sessionNotFound",
            requestId = event.requestId,
            recovery = VoiceErrorRecovery.Retry
          )
        ),
        effects = listOf(VoiceUiEffect.RecreateSessionNewClientId("session_not_found"))
      )
      is VoiceUiEvent.SessionServerError -> VoiceReduceResult(
        state.copy(
          recoverableError = VoiceRecoverableError(
            i18nKey = "voice.error.sessionServerError",
            requestId = event.requestId,
            recovery = VoiceErrorRecovery.Retry
          )
        )
      )
      is VoiceUiEvent.RtcDisconnected -> VoiceReduceResult(
        state.copy(
          phase = if (state.phase != VoiceSessionPhase.Idle && state.phase != VoiceSessionPhase.Ended) {
            // A dropped RTC connection moves any running session into Reconnecting, while Idle and
            // Ended are left as they are. No effect is emitted here; the error carries no request
            // id and uses the WaitRtcReconnect recovery.
            VoiceSessionPhase.Reconnecting
          } else {
            state.phase
          },
          recoverableError = VoiceRecoverableError(
            i18nKey = "voice.error.rtcDisconnected",
            recovery = VoiceErrorRecovery.WaitRtcReconnect
          )
        )
      )
      is VoiceUiEvent.TokenRefreshFailed -> VoiceReduceResult(
        state.copy(
          recoverableError = VoiceRecoverableError(
            i18nKey = "voice.error.tokenRefreshFailed",
            requestId = event.requestId,
            recovery = VoiceErrorRecovery.Reconnect
          )
        ),
        effects = listOf(VoiceUiEffect.EndSession(reason = "token_refresh_failed", emitAgentEnd = false))
      )
      // Microphone denial returns the session to Idle, sets an OpenSettings error and asks for the
      // system settings to be opened.
      VoiceUiEvent.MicrophonePermissionDenied -> VoiceReduceResult(
        state.copy(
          phase = VoiceSessionPhase.Idle,
          recoverableError = VoiceRecoverableError(
            i18nKey = "voice.error.microphonePermissionDenied",
            recovery = VoiceErrorRecovery.OpenSettings
          )
        ),
        effects = listOf(VoiceUiEffect.OpenSystemSettings)
      )
      // Audio output failure switches outputMode to "text_only". reduceState reads this value in
      // its Speaking branch when it decides whether a reply is still pending.
      VoiceUiEvent.AudioOutputFailed -> VoiceReduceResult(
        state.copy(
          outputMode = "text_only",
          recoverableError = VoiceRecoverableError(
            i18nKey = "voice.error.audioOutputFailed",
            recovery = VoiceErrorRecovery.TextFallback,
            textFallback = true
          )
        )
      )
      is VoiceUiEvent.LocalPhase -> VoiceReduceResult(
        state.copy(
          phase = event.phase,
          recoverableError = if (event.phase == VoiceSessionPhase.Connecting) null else state.recoverableError
        )
      )
      is VoiceUiEvent.LocalMessages -> VoiceReduceResult(state.copy(messages = event.messages))
      is VoiceUiEvent.SetMuted -> VoiceReduceResult(state.copy(isMuted = event.muted))
      is VoiceUiEvent.OpenTextAppendWindow -> VoiceReduceResult(
        upsertUserTurn(
          closeGreetingStreaming(
            state.copy(textAppendWindowOpen = true, lastTextInputTurnId = event.turnId, lastTextInputContent = event.content),
            reason = "text_input"
          ),
          event.content,
          event.turnId,
          1,
          null,
          true,
          false
        )
      )
      // Rebuilds a default state and carries over only locale, so messages, ids, epochs,
      // suppression, flags and errors all go back to the constructor defaults.
      VoiceUiEvent.ClearSession -> VoiceReduceResult(VoiceUiState(locale = state.locale))
      is VoiceUiEvent.RemoteAudioState -> VoiceReduceResult(
        state.copy(remoteAgentAudioDecoding = event.decoding).let { nextState ->
          when {
            // Remote agent audio starting to decode while Listening shows the Speaking phase, even
            // without a server state event.
            nextState.phase == VoiceSessionPhase.Listening && event.decoding ->
              nextState.copy(phase = VoiceSessionPhase.Speaking)
            // Returns to Listening only on a true-to-false change of remoteAgentAudioDecoding
            // while Speaking. Example: previous decoding true, event false, phase Speaking gives
            // Listening; if decoding was already false, the phase stays as it is.
            nextState.phase == VoiceSessionPhase.Speaking && state.remoteAgentAudioDecoding && !event.decoding ->
              nextState.copy(phase = VoiceSessionPhase.Listening)
            else -> nextState
          }
        }
      )
      is VoiceUiEvent.LocalMicSpeaking -> VoiceReduceResult(
        state.copy(localMicSpeaking = event.speaking)
      )
      is VoiceUiEvent.PrefillGreeting -> reducePrefillGreeting(state, event)
      is VoiceUiEvent.Unknown -> VoiceReduceResult(state, listOf(VoiceUiEffect.LogIgnore(event.type)))
    }
  }

  // Handlers that reduce server state, speech start and end, user waiting, held transcripts, and
  // appended thinking text into a new VoiceUiState and its effects.
    private fun reduceState(state: VoiceUiState, event: VoiceUiEvent.ServerState): VoiceReduceResult {
        // When fromServerState yields null for the server string, the state is returned unchanged
        // and the raw value is only logged as ignored, with no other effect.
        val next = VoiceSessionPhase.fromServerState(event.state)
            ?: return VoiceReduceResult(state, listOf(VoiceUiEffect.LogIgnore("state:${event.state}")))

        val effects = mutableListOf<VoiceUiEffect>()
        // A wait phrase is a Listening state whose reason equals "wait_phrase" ignoring case; only
        // it sets the waitingForMore hint below.
        val isWaitPhrase = next == VoiceSessionPhase.Listening && event.reason.equals("wait_phrase", true)
        // waitPhraseActive survives only into a following UserSpeaking state. Example: a wait
        // phrase sets it true, a UserSpeaking after it keeps it true, and then Thinking or a plain
        // Listening makes it false.
        val holding = isWaitPhrase || (state.waitPhraseActive && next == VoiceSessionPhase.UserSpeaking)
        // statusHintKey is replaced on every recognised server state, so any earlier hint such as
        // userWaiting or transcriptHeld is cleared unless this state is a wait phrase.
        val statusHintKey = when {
            isWaitPhrase -> "voice.status.waitingForMore"
            else -> null
        }
        // Event ids overwrite the active ids only when present. Entering Listening clears
        // recoverableError. inputClosed is sticky: once true it stays true, and entering Ending
        // also sets it.
        var nextState = state.copy(
            phase = next,
            recoverableError = if (next == VoiceSessionPhase.Listening) null else state.recoverableError,
            activeTurnId = event.turnId ?: state.activeTurnId,
            activeRevision = event.revision ?: state.activeRevision,
            activeEpoch = event.epoch ?: state.activeEpoch,
            waitPhraseActive = holding,
            statusHintKey = statusHintKey,
            inputClosed = state.inputClosed || event.inputClosed || next == VoiceSessionPhase.Ending,
        )

        // Agent audio is still being decoded, so stay in the speaking phase.
        if (next == VoiceSessionPhase.Listening && nextState.remoteAgentAudioDecoding) {
            // Only the stored phase changes here; the when below still switches on next, so the
            // Listening branch runs its greeting and append-window cleanup even while Speaking is
            // shown.
            nextState = nextState.copy(
                phase = VoiceSessionPhase.Speaking,
            )
        }

        // CloseSessionInput is emitted only on the false-to-true change of inputClosed, so
        // repeated closing states do not ask to close input again.
        if (nextState.inputClosed && !state.inputClosed) {
            effects.add(VoiceUiEffect.CloseSessionInput)
        }

        when (next) {
            // A blank or missing reason falls back to "voice_command" for MarkServerEnding.
            VoiceSessionPhase.Ending -> {
                effects.add(
                    VoiceUiEffect.MarkServerEnding(event.reason?.takeIf { it.isNotBlank() } ?: "voice_command"),
                )
                // If input was already closed before this event, the transition check above added
                // nothing, so this guard gives exactly one CloseSessionInput for every Ending
                // state.
                if (VoiceUiEffect.CloseSessionInput !in effects) {
                    effects.add(VoiceUiEffect.CloseSessionInput)
                }
            }

            // ClearServerEndingWatch is listed before EndSession, so the ending watch is cleared
            // first; the reason uses the same "voice_command" fallback as Ending.
            VoiceSessionPhase.Ended -> {
                effects.add(VoiceUiEffect.ClearServerEndingWatch)
                effects.add(VoiceUiEffect.EndSession(event.reason?.takeIf { it.isNotBlank() } ?: "voice_command"))
            }

            VoiceSessionPhase.Greeting -> {
                // Opens greeting streaming, adding an empty greeting bubble when none exists, and
                // binds the event epoch to the greeting when one is given.
                nextState = openGreetingStreaming(nextState, event.epoch)
                // Under hard suppression the greeting phase is entered without unmuting the agent
                // or marking its audio as decoding.
                val hardMuted = nextState.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard
                if (!hardMuted) {
                    nextState = nextState.copy(
                        isAgentAudioMutedByInterrupt = false,
                        remoteAgentAudioDecoding = true,
                    )
                    // MuteAgent(false) is listed before MaybeSendFirstAudioPlayed, the same order
                    // the Speaking branch uses.
                    effects.add(VoiceUiEffect.MuteAgent(muted = false))
                    effects.add(VoiceUiEffect.MaybeSendFirstAudioPlayed)
                }
            }

            VoiceSessionPhase.Speaking -> {
                // A Speaking state that arrives while the greeting is still streaming and before
                // the first Listening binds its epoch to the greeting, so deltas of that epoch can
                // be claimed by the greeting bubble.
                if (nextState.greetingStreamingOpen && !nextState.didFinishGreetingListen && event.epoch != null) {
                    nextState = bindGreetingEpoch(nextState, event.epoch)
                }
                val hardMuted = nextState.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard
                // A reply counts as in progress unless output is text-only with no text pending.
                // Example: outputMode "text_only" with isAgentTextPending false gives false; any
                // other output mode gives true.
                val replyInProgress = nextState.outputMode != "text_only" || nextState.isAgentTextPending
                if (!hardMuted) {
                    nextState = nextState.copy(
                        isAgentTextPending = replyInProgress,
                        isAgentAudioMutedByInterrupt = false,
                        waitPhraseActive = false,
                        remoteAgentAudioDecoding = true,
                    )
                    effects.add(VoiceUiEffect.MuteAgent(muted = false))
                    effects.add(VoiceUiEffect.MaybeSendFirstAudioPlayed)
                } else {
                    // Hard suppression keeps isAgentAudioMutedByInterrupt as it is and emits no
                    // unmute, but the wait phrase is still cleared and audio is still marked as
                    // decoding.
                    nextState = nextState.copy(
                        isAgentTextPending = replyInProgress,
                        waitPhraseActive = false,
                        remoteAgentAudioDecoding = true,
                    )
                }
            }

            VoiceSessionPhase.Listening -> {
                val hardMuted = nextState.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard
                // Reaching Listening ends the greeting phase for good and drops deferred playback.
                // Soft suppression is lifted, but Hard is kept along with isAgentAudioMutedByInterrupt.
                nextState = nextState.copy(
                    didFinishGreetingListen = true,
                    deferredPlaybackReadyTurnId = null,
                    deferredPlaybackReadyEpoch = null,
                    isAgentTextPending = false,
                    isAgentAudioMutedByInterrupt = hardMuted,
                    agentPlaybackSuppressed = if (hardMuted) {
                        nextState.agentPlaybackSuppressed
                    } else {
                        AgentPlaybackSuppression.None
                    },
                )
                // Closing the greeting stream and the append window here means the next user
                // transcript starts a new turn instead of amending the text input or feeding the
                // greeting.
                nextState = closeGreetingStreaming(nextState, reason = "state_listening")
                nextState = closeTextAppendWindow(nextState, reason = "state_listening")
                // Agent audio has finished decoding, so leave the speaking phase.
                if (!nextState.remoteAgentAudioDecoding && state.phase == VoiceSessionPhase.Speaking) {
                    nextState = nextState.copy(phase = VoiceSessionPhase.Listening)
                }
                // The unmute is skipped only while suppression is Hard, which the copy above
                // keeps; Soft suppression has already been lifted to None.
                if (nextState.agentPlaybackSuppressed != AgentPlaybackSuppression.Hard) {
                    effects.add(VoiceUiEffect.MuteAgent(muted = false))
                }
                // The uplink is only ensured while input is open; after Ending has closed input,
                // reaching Listening leaves the uplink alone.
                if (!nextState.inputClosed) {
                    effects.add(VoiceUiEffect.EnsureUplink(reason = "state_listening"))
                }
            }

            VoiceSessionPhase.UserSpeaking -> {
                // User speech cancels the server-ending watch, but only while input is still open.
                if (!nextState.inputClosed) {
                    effects.add(VoiceUiEffect.ClearServerEndingWatch)
                }
                nextState = closeGreetingStreaming(nextState, reason = "user_speaking")
                // In append mode with the window open, the server turn id is bound to the text
                // input, remapping user bubbles if a different id was bound, and also becomes the
                // candidate user turn.
                if (event.appendMode && nextState.textAppendWindowOpen) {
                    nextState = bindTextInputTurnId(nextState, event.turnId)
                    if (event.turnId != null) {
                        nextState = nextState.copy(candidateUserTurnId = event.turnId)
                    }
                }
            }

            VoiceSessionPhase.Thinking -> {
                // Thinking always marks agent text as pending and clears the wait phrase; the
                // interrupt mute flag is cleared only when suppression is not Hard.
                nextState = if (nextState.agentPlaybackSuppressed != AgentPlaybackSuppression.Hard) {
                    nextState.copy(
                        isAgentTextPending = true,
                        isAgentAudioMutedByInterrupt = false,
                        waitPhraseActive = false,
                    )
                } else {
                    nextState.copy(
                        isAgentTextPending = true,
                        waitPhraseActive = false,
                    )
                }
                if (nextState.agentPlaybackSuppressed != AgentPlaybackSuppression.Hard) {
                    effects.add(VoiceUiEffect.MuteAgent(muted = false))
                }
                // Every Thinking state extends the reply watch, whatever the suppression mode.
                effects.add(VoiceUiEffect.ExtendReplyWatch(reason = "state_thinking"))
                // A "replace" user text mode, compared ignoring case, rewrites the matching user
                // bubble with the server's text and marks it final, unless an agent reply already
                // follows that bubble.
                if (event.userTextMode.equals("replace", true) &&
                    !event.userText.isNullOrBlank()
                ) {
                    nextState = replaceUserBubbleText(nextState, event.userText, event.turnId)
                }
            }

            else -> {
                // Phases without their own branch clear waitPhraseActive.
                if (next != VoiceSessionPhase.Listening && next != VoiceSessionPhase.UserSpeaking) {
                    nextState = nextState.copy(waitPhraseActive = false)
                }
            }
        }

        // Effects are returned in the order they were added above.
        return VoiceReduceResult(nextState, effects)
    }

    private fun reduceSpeechStart(state: VoiceUiState, event: VoiceUiEvent.SpeechStart): VoiceReduceResult {
        val effects = mutableListOf<VoiceUiEffect>()
        // Any start of user speech clears the server-ending watch, and this effect is always the
        // first in the list.
        effects.add(VoiceUiEffect.ClearServerEndingWatch)

        // Speech that interrupts the agent drops the streamed assistant text, tool progress and
        // pending flags, marks the greeting listen as finished, sets hard playback suppression and
        // mutes the agent. Hard stays until a fresh assistant start or a non-hard path lifts it.
        if (event.interrupted) {
            var nextState = clearAssistantStreaming(state, clearPending = true)
            nextState = nextState.copy(
                phase = VoiceSessionPhase.UserSpeaking,
                didFinishGreetingListen = true,
                isAgentAudioMutedByInterrupt = true,
                agentPlaybackSuppressed = AgentPlaybackSuppression.Hard,
                activeTurnId = event.turnId ?: state.activeTurnId,
                activeUtteranceId = event.utteranceId ?: state.activeUtteranceId,
                candidateUserTurnId = event.turnId ?: state.candidateUserTurnId,
                candidateUtteranceId = event.utteranceId ?: state.candidateUtteranceId,
                statusHintKey = null,
            )
            // The greeting stream is closed after the copy so a half-streamed greeting bubble
            // stops being the target of later deltas.
            nextState = closeGreetingStreaming(nextState, reason = "speech_start_interrupted")
            effects.add(VoiceUiEffect.MuteAgent(muted = true))
            return VoiceReduceResult(nextState, effects)
        }

        // Plain speech only updates phase, ids and the hint; agent playback, suppression and
        // streamed text are left as they are.
        val nextState = state.copy(
            phase = VoiceSessionPhase.UserSpeaking,
            activeTurnId = event.turnId ?: state.activeTurnId,
            activeUtteranceId = event.utteranceId ?: state.activeUtteranceId,
            candidateUserTurnId = event.turnId ?: state.candidateUserTurnId,
            candidateUtteranceId = event.utteranceId ?: state.candidateUtteranceId,
            statusHintKey = null,
        )
        return VoiceReduceResult(nextState, effects)
    }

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
        // partialTranscript takes the event text, then pendingText, then the old value, and
        // pending agent text is cleared because the server is now waiting for the user.
        val nextState = state.copy(
            phase = VoiceSessionPhase.Listening,
            partialTranscript = event.text ?: event.pendingText ?: state.partialTranscript,
            statusHintKey = "voice.status.userWaiting",
            isAgentTextPending = false,
        )
        // Waiting for the user always keeps the microphone uplink up.
        val effects = listOf(VoiceUiEffect.EnsureUplink(reason = "user_waiting"))
        return VoiceReduceResult(nextState, effects)
    }

    private fun reduceTranscriptHeld(state: VoiceUiState, event: VoiceUiEvent.TranscriptHeld): VoiceReduceResult {
        // The phase is set to EndCandidate before the upsert below, so mergeUserTranscript applies
        // its EndCandidate merge rules to the held text.
        var nextState = state.copy(
            phase = VoiceSessionPhase.EndCandidate,
            partialTranscript = event.text ?: state.partialTranscript,
            statusHintKey = "voice.status.transcriptHeld",
            activeUtteranceId = event.utteranceId ?: state.activeUtteranceId,
            isAgentTextPending = false,
        )
        // Blank held text changes only phase and hint; no bubble is touched.
        val holdText = event.text?.trim().orEmpty()
        if (holdText.isNotEmpty()) {
            // The held text goes into the user bubble of the active turn, falling back to the
            // candidate turn, as non-final and not in append mode.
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
        // Without an open text append window the event is ignored entirely and emits no effect.
        if (!state.textAppendWindowOpen) return VoiceReduceResult(state)
        // The server turn id is bound first so the bubble lookup below finds the text turn under
        // its server id.
        var nextState = bindTextInputTurnId(state, event.turnId)
        nextState = nextState.copy(
            statusHintKey = "voice.status.updatingRequest",
            isAgentTextPending = true,
        )
        val appendText = event.text
        if (!appendText.isNullOrBlank()) {
            // Appended text is merged in append mode into the text turn, using the last text input
            // turn id when the event has none.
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
        // The agent bubble directly after the last user bubble answered the request before it was
        // amended, so it is removed; streamed assistant text is then cleared while tool progress
        // and the pending flag are kept.
        var cleared = removeTrailingIncompleteAssistant(nextState)
        cleared = clearAssistantStreaming(cleared, clearPending = false)
        cleared = cleared.copy(
            isAgentTextPending = true,
        )
        return VoiceReduceResult(
            cleared,
            listOf(VoiceUiEffect.ExtendReplyWatch(reason = "thinking_append")),
        )
    }

  private fun reduceTranscript(state: VoiceUiState, event: VoiceUiEvent.Transcript): VoiceReduceResult {
    // Blank transcripts are ignored and emit no effect.
    if (event.text.isBlank()) return VoiceReduceResult(state)
    val effects = mutableListOf<VoiceUiEffect>()

    // True only for an append-mode transcript with a turn id that already has a USER row on the
    // timeline.
    val timelineAppendUserRow =
      event.appendMode &&
        (
          event.turnId != null &&
            state.messages.any {
              it.role == AIConvMessage.Role.USER && it.turnId == event.turnId
            }
        )

    // An append-mode transcript amends the same user turn while the append window is open
    // or when the timeline already holds a user row for its turn.
    val amendSameUserTurn =
      event.appendMode && (state.textAppendWindowOpen || timelineAppendUserRow)

    var reattached = state
    if (event.appendMode) {
      // Reopen a closed append window for the turn whose user row is already on the timeline.
      if (timelineAppendUserRow && !state.textAppendWindowOpen) {
        // Reopens the window for that turn and keeps any lastTextInput values already set. When no
        // content is set, the typed base is guessed from the latest USER row of the turn. Example:
        // a row "Book meeting tomorrow" gives the base "Book".
        reattached = state.copy(
          textAppendWindowOpen = true,
          lastTextInputTurnId = state.lastTextInputTurnId ?: event.turnId,
          lastTextInputContent = state.lastTextInputContent ?: state.messages
            .lastOrNull {
              it.role == AIConvMessage.Role.USER && it.turnId == event.turnId
            }
            ?.content
            ?.let { guessTextInputBase(it) }
        )
      }
    }

    // The turn id is resolved against the reattached state, so a reopened window already counts as
    // open.
    val resolvedTurnId = resolveTranscriptTurnId(
      reattached,
      rawTurnId = event.turnId,
      rawContent = event.text,
      appendMode = amendSameUserTurn,
      source = event.source
    )
    // Binding and activeTurnId use the resolved id; the candidate user turn then points at it when
    // it is not null.
    var resolved = resolveTranscriptTurnIdState(reattached, event, amendSameUserTurn, resolvedTurnId)
    if (resolvedTurnId != null) {
      resolved = resolved.copy(candidateUserTurnId = resolvedTurnId)
    }
    // The utterance id becomes the candidate before the upsert, and event.final is passed as
    // isFinal.
    val updated = upsertUserTurn(
      if (event.utteranceId != null) resolved.copy(candidateUtteranceId = event.utteranceId) else resolved,
      text = event.text,
      turnId = resolvedTurnId,
      revision = event.revision,
      utteranceId = event.utteranceId,
      event.final,
      appendMode = amendSameUserTurn
    )
    // A final transcript clears partialTranscript and clears the candidate ids only when the
    // candidate still points at this resolved turn.
    val next = if (event.final) {
      val cleared = updated.copy(partialTranscript = "")
      var finalState = if (cleared.candidateUserTurnId == resolvedTurnId) {
        cleared.copy(candidateUserTurnId = null, candidateUtteranceId = null)
      } else {
        cleared
      }
      // An append final closes the window; a non-append final closes it only when the source is
      // not "text", so a typed final keeps the window open for speech appended to it.
      if (amendSameUserTurn) {
        finalState = closeTextAppendWindow(finalState, "append_final")
      } else if (!event.source.equals("text", ignoreCase = true)) {
        finalState = closeTextAppendWindow(finalState, "user_final_new_utterance")
      }
      // Every final transcript starts a reply watch with its text and resetReceived true; partial
      // transcripts emit no effect.
      effects.add(
        VoiceUiEffect.StartReplyWatch(
          userText = event.text,
          resetReceived = true
        )
      )
      finalState
    } else {
      // Partials show the latest text as partialTranscript and clear the completion expectation
      // and the input recovery notice.
      updated.copy(
        partialTranscript = event.text,
        transcriptExpectsCompletion = null,
        inputRecoveryNoticeRole = null
      )
    }
    return VoiceReduceResult(next, effects)
  }

  private fun resolveTranscriptTurnIdState(
    state: VoiceUiState,
    event: VoiceUiEvent.Transcript,
    appendMode: Boolean,
    resolvedTurnId: String?
  ): VoiceUiState {
    // The server turn id is bound only in append mode with the window open and a non-null event
    // turn id.
    val bound = if (appendMode && state.textAppendWindowOpen && event.turnId != null) {
      bindTextInputTurnId(state, event.turnId)
    } else {
      state
    }
    // activeTurnId follows the resolved id and keeps its old value when the resolved id is null.
    return bound.copy(activeTurnId = resolvedTurnId ?: bound.activeTurnId)
  }

  private fun reduceAssistantDelta(state: VoiceUiState, event: VoiceUiEvent.AssistantDelta): VoiceReduceResult {
    // An empty delta changes nothing and emits no effect.
    if (event.text.isEmpty()) return VoiceReduceResult(state)
    // Deltas from an older epoch are dropped; a negative epoch means no epoch and is always
    // accepted. Example: with maxEpoch 5, epoch 4 is dropped while 5, 6 and -1 are accepted.
    if (event.epoch >= 0 && event.epoch < state.maxEpoch) {
      return VoiceReduceResult(state)
    }
    val effects = mutableListOf<VoiceUiEffect>(VoiceUiEffect.MarkReplyProgress())
    val cleared = state.copy(pendingAssistantTurnId = null)
    // The greeting bubble is tried first; when it claims the delta, the text goes there,
    // pendingAssistantTurnId is still cleared and the normal assistant bubble is not touched.
    tryAttachGreetingDelta(cleared, event.epoch, event.text)?.let { greetingState ->
      var attached = greetingState
      // The mute check reads the state before this event; the interrupt mute is lifted unless
      // suppression is Hard.
      if (
        attached.agentPlaybackSuppressed != AgentPlaybackSuppression.Hard &&
        state.isAgentAudioMutedByInterrupt
      ) {
        attached = attached.copy(isAgentAudioMutedByInterrupt = false)
        effects.add(VoiceUiEffect.MuteAgent(false))
      }
      return VoiceReduceResult(attached, effects)
    }

    // The event turn id wins; otherwise the current assistant turn is reused unless it is the
    // greeting turn.
    val turnId =
      event.turnId ?: cleared.currentAssistantTurnId?.takeIf { it != "turn_greeting" }
    // Text accumulates only within one epoch. Example: current epoch 2 with text "Hel" and a delta
    // "lo" at epoch 2 gives "Hello"; a delta "Hi" at epoch 3 restarts the text as "Hi".
    val appended = if (event.epoch != cleared.currentAssistantEpoch) {
      event.text
    } else {
      cleared.currentAssistantText + event.text
    }
    // maxOf leaves activeEpoch and maxEpoch unchanged for a negative epoch, while
    // currentAssistantEpoch always takes the event epoch.
    var next = cleared.copy(
      transcriptExpectsCompletion = null,
      inputRecoveryNoticeRole = null,
      waitingForAssistantAudioEnd = false,
      activeEpoch = maxOf(cleared.activeEpoch, event.epoch),
      currentAssistantEpoch = event.epoch,
      currentAssistantText = appended,
      currentAssistantTurnId = turnId,
      maxEpoch = maxOf(cleared.maxEpoch, event.epoch)
    )
    if (state.isAgentAudioMutedByInterrupt && next.agentPlaybackSuppressed != AgentPlaybackSuppression.Hard) {
      next = next.copy(isAgentAudioMutedByInterrupt = false)
      effects.add(VoiceUiEffect.MuteAgent(false))
    }
    // The accumulated text, not just the delta, is written to the trailing assistant bubble as
    // partial.
    val withAssistant = upsertTrailingAssistant(next, appended, turnId, isPartial = true)
    return VoiceReduceResult(withAssistant, effects)
  }

  private fun reduceAssistantEnd(state: VoiceUiState, event: VoiceUiEvent.AssistantEnd): VoiceReduceResult {
    // Same stale-epoch rule as deltas, but an end with empty text is not dropped here.
    if (event.epoch >= 0 && event.epoch < state.maxEpoch) {
      return VoiceReduceResult(state)
    }
    val effects = mutableListOf<VoiceUiEffect>(VoiceUiEffect.MarkReplyProgress())
    val text = event.text
    // The end text replaces the accumulated text, and pendingAssistantTurnId is cleared.
    val next = state.copy(
      transcriptExpectsCompletion = null,
      inputRecoveryNoticeRole = null,
      waitingForAssistantAudioEnd = false,
      activeEpoch = maxOf(state.activeEpoch, event.epoch),
      currentAssistantEpoch = event.epoch,
      currentAssistantText = text,
      currentAssistantTurnId = event.turnId ?: state.currentAssistantTurnId,
      pendingAssistantTurnId = null,
      maxEpoch = maxOf(state.maxEpoch, event.epoch)
    )
    // A greeting end finalizes the greeting bubble and leaves the normal assistant bubble alone.
    tryAttachGreetingEnd(next, event.epoch, text)?.let { greetingState ->
      return VoiceReduceResult(greetingState, effects)
    }
    // Non-blank text overwrites and finalizes the trailing assistant bubble; blank text only
    // finalizes what was already streamed.
    val finished = if (text.isNotBlank()) {
      upsertTrailingAssistant(next, text, next.currentAssistantTurnId, isPartial = false)
    } else {
      // An empty end must not leave a partial assistant bubble behind.
      finalizeTrailingAssistantPartial(next, next.currentAssistantTurnId)
    }
    return VoiceReduceResult(finished, effects)
  }

  /**
   * Chooses between two versions of the same assistant text by comparing the forms produced by
   * VoiceTranscriptAppendMerge.compactForCompare, but returns one of the untrimmed inputs. A side
   * that is empty after trimming always loses.
   */
  internal fun preferRicherTranscript(accumulated: String, incoming: String): String {
    val current = accumulated.trim()
    val newText = incoming.trim()
    if (newText.isEmpty()) return accumulated
    if (current.isEmpty()) return incoming
    val currentKey = VoiceTranscriptAppendMerge.compactForCompare(current)
    val newKey = VoiceTranscriptAppendMerge.compactForCompare(newText)
    return when {
      // Equal compact forms: the longer trimmed text wins, and a tie keeps accumulated.
      currentKey == newKey -> if (current.length < newText.length) incoming else accumulated
      // When one compact form extends the other, the extended one wins.
      newKey.startsWith(currentKey) -> incoming
      currentKey.startsWith(newKey) -> accumulated
      // Unrelated texts: the longer compact form wins, and ties go to accumulated.
      currentKey.length >= newKey.length -> accumulated
      else -> incoming
    }
  }

  private fun reduceAssistantAudioEnd(
    state: VoiceUiState,
    event: VoiceUiEvent.AssistantAudioEnd
  ): VoiceReduceResult {
    // The audio end is always recorded as an effect with all of its fields, whatever the state
    // change below.
    val effects = listOf(
      VoiceUiEffect.RecordAssistantAudioEnd(
        epoch = event.epoch,
        turnId = event.turnId,
        revision = event.revision,
        responseId = event.responseId,
        audioDurationMs = event.audioDurationMs,
        drained = event.drained,
        fullyPlayed = event.fullyPlayed
      )
    )
    // fullyPlayed is checked first, so a fully played but undrained end only clears
    // waitingForAssistantAudioEnd; a drained end that was not fully played changes nothing.
    val next = when {
      event.fullyPlayed -> state.copy(waitingForAssistantAudioEnd = false)
      !event.drained -> state.copy(assistantAudioDrained = false)
      else -> state
    }
    return VoiceReduceResult(next, effects)
  }

  private fun reducePlaybackCompletionRequired(
    state: VoiceUiState,
    event: VoiceUiEvent.PlaybackCompletionRequired
  ): VoiceReduceResult {
    // Copies the event fields into a PlaybackCompletionInfo for the BindPlaybackCompletion effect.
    val completion = VoiceUiEvent.PlaybackCompletionInfo(
      generation = event.generation,
      epoch = event.epoch,
      turnId = event.turnId,
      revision = event.revision,
      responseId = event.responseId,
      playbackToken = event.playbackToken,
      audioDurationMs = event.audioDurationMs,
      firstSequence = event.firstSequence,
      lastSequence = event.lastSequence
    )
    // A required playback completion closes input and moves the phase to Ending unless the session
    // is already Ending or Ended.
    var next = if (!state.inputClosed) state.copy(inputClosed = true) else state
    if (next.phase != VoiceSessionPhase.Ending && next.phase != VoiceSessionPhase.Ended) {
      next = next.copy(phase = VoiceSessionPhase.Ending)
    }
    val effects = mutableListOf<VoiceUiEffect>(VoiceUiEffect.BindPlaybackCompletion(completion))
    if (!state.inputClosed) {
      // CloseSessionInput is inserted at the front, so input is closed before the completion is
      // bound; it is added only if input was still open.
      effects.add(0, VoiceUiEffect.CloseSessionInput)
    }
    return VoiceReduceResult(next, effects)
  }

  private fun reduceAssistantStart(state: VoiceUiState, event: VoiceUiEvent.AssistantStart): VoiceReduceResult {
    val effects = mutableListOf<VoiceUiEffect>()
    // Zero or negative sample rates emit no UpdateAssistantSampleRate, while BeginTurnPlayback
    // still receives the raw event value.
    val sampleRate = event.sampleRate?.takeIf { it > 0 }
    if (sampleRate != null) {
      effects.add(VoiceUiEffect.UpdateAssistantSampleRate(sampleRate))
    }
    val epoch = event.epoch
    // A stale start under hard suppression only records that audio is expected.
    if (
      state.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard &&
      epoch != null &&
      epoch < state.maxEpoch
    ) {
      // A stale start under hard suppression returns before any unmute or playback effect, but a
      // sample rate update added above is still returned.
      return VoiceReduceResult(state.copy(waitingForAssistantAudioEnd = true), effects)
    }
    // Effect order: unmute, maybe report the first played audio, then begin playback of the turn.
    effects.add(VoiceUiEffect.MuteAgent(false))
    effects.add(VoiceUiEffect.MaybeSendFirstAudioPlayed)
    effects.add(
      VoiceUiEffect.BeginTurnPlayback(
        epoch = event.epoch,
        turnId = event.turnId,
        revision = event.revision,
        responseId = event.responseId,
        sampleRate = event.sampleRate
      )
    )
    // A current start lifts both soft and hard suppression and sets receiving; a missing epoch
    // leaves both epochs as they are.
    val next = state.copy(
      waitingForAssistantAudioEnd = true,
      isAgentAudioMutedByInterrupt = false,
      agentPlaybackSuppressed = AgentPlaybackSuppression.None,
      activeTurnId = event.turnId ?: state.activeTurnId,
      activeRevision = event.revision ?: state.activeRevision,
      activeEpoch = if (epoch != null) maxOf(state.activeEpoch, epoch) else state.activeEpoch,
      activeResponseId = event.responseId ?: state.activeResponseId,
      maxEpoch = if (epoch != null) maxOf(state.maxEpoch, epoch) else state.maxEpoch,
      receiving = true
    )
    return VoiceReduceResult(next, effects)
  }

  private fun reduceVoiceSessionReady(
    state: VoiceUiState,
    event: VoiceUiEvent.VoiceSessionReady
  ): VoiceReduceResult {
    // A missing version keeps the state's value; a present one is normalized by VoiceAudioPolicy
    // before use.
    val negotiated = event.audioPolicyVersion?.let(VoiceAudioPolicy::normalizeNegotiatedVersion)
    VoiceRtcDiag.d(
      "VoiceUiReducer",
      "voice_session_ready audioPolicyVersion=${event.audioPolicyVersion} applied=${event.audioPolicyApplied} negotiated=$negotiated"
    )
    // A missing applied flag keeps the previous value.
    val next = state.copy(
      audioPolicyVersion = negotiated ?: state.audioPolicyVersion,
      audioPolicyApplied = event.audioPolicyApplied ?: state.audioPolicyApplied
    )
    return VoiceReduceResult(next)
  }

  private fun reduceInterruptCandidate(
    state: VoiceUiState,
    event: VoiceUiEvent.InterruptCandidate
  ): VoiceReduceResult {
    // Missing ids fall back to the current candidates; playback is not muted at this stage, only
    // the phase and candidates change.
    val resolvedTurnId = event.turnId ?: state.candidateUserTurnId
    val resolvedUtterance = event.utteranceId ?: state.candidateUtteranceId
    val next = state.copy(
      phase = VoiceSessionPhase.InterruptCandidate,
      candidateUserTurnId = resolvedTurnId,
      candidateUtteranceId = resolvedUtterance
    )
    return VoiceReduceResult(next)
  }

  // Reducers for interrupt, response, tool, location and schedule client-action events, which turn
  // the current UI state into a new state plus the effects to run.
    // ---------------------------------------------------------------------
    // Interrupt, response & tool
    // ---------------------------------------------------------------------

    private fun reduceInterruptCancelled(
        state: VoiceUiState,
        event: VoiceUiEvent.InterruptCancelled
    ): VoiceReduceResult {
        // A cancelled interrupt removes the latest partial user bubble that matches the turn or
        // utterance, so a false barge-in leaves no bubble behind.
        val nextTurnId = event.turnId ?: state.candidateUserTurnId
        val withRevoke = revokeCandidateUserTurn(
            state = state,
            turnId = nextTurnId,
            utteranceId = event.utteranceId ?: state.candidateUtteranceId
        )
        // Under Hard, the interrupt mute flag stays and no unmute effect is emitted.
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
        // Otherwise both the interrupt mute and suppression are reset and the agent is unmuted.
        return VoiceReduceResult(
            withRevoke.copy(
                isAgentAudioMutedByInterrupt = false,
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
        // BumpEpoch is emitted only for a non-negative epoch and is listed before the mute.
        if (event.epoch >= 0) {
            effects.add(VoiceUiEffect.BumpEpoch(event.epoch))
        }
        val cleared = clearAssistantStreaming(state, clearPending = true)
        // max keeps the higher epoch. Example: maxEpoch 3 with an interrupt at epoch 5 gives 5, so
        // later deltas and ends at epoch 3 or 4 are dropped.
        val next = cleared.copy(
            interrupted = true,
            isAgentAudioMutedByInterrupt = true,
            agentPlaybackSuppressed = AgentPlaybackSuppression.Hard,
            activeTurnId = event.turnId ?: cleared.activeTurnId,
            activeEpoch = max(cleared.activeEpoch, event.epoch),
            activeResponseId = event.responseId ?: cleared.activeResponseId,
            maxEpoch = max(cleared.maxEpoch, event.epoch),
            pendingSpeakingTurn = false
        )
        val closed = closeGreetingStreaming(next, reason = "interrupted")
        // The agent is always muted, and the greeting stream is closed before returning.
        effects.add(VoiceUiEffect.MuteAgent(true))
        return VoiceReduceResult(closed, effects)
    }

    private fun reduceToolCall(state: VoiceUiState, event: VoiceUiEvent.ToolCall): VoiceReduceResult {
        // A new tool call resets the previous result status, marks text as pending and extends the
        // reply watch.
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
        // Blank values are stored as null, so each progress event replaces both the previous
        // progress text and key.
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
        // A result without a tool name keeps the name from the tool call.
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
            // The synthesized action sets only action, module and params and goes through the same
            // card and auto-confirm logic as a server client action.
            val result = reduceClientAction(
                next,
                VoiceUiEvent.ClientAction(
                    action = "create",
                    module = "schedule",
                    params = parameters
                )
            )
            // ExtendReplyWatch is listed before the action's own effects.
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
        // Streamed text and pending flags are cleared before the cancelled reply bubble is
        // reconciled.
        val cleared = clearAssistantStreaming(state, clearPending = true)
        // The committed text finalizes, removes or adds the assistant bubble for the turn, and
        // pendingSpeakingTurn is cleared.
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
        // A blank prompt keeps the previous tool progress text, while the resolve effect below
        // still receives the raw prompt.
        val promptText = event.permissionPromptText?.trim().orEmpty().ifEmpty {
            null
        } ?: state.toolProgressText
        // The state only shows the prompt and marks text as pending; the effect carries the ids
        // for the location lookup.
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
                    eventSessionId = event.sessionId
                )
            )
        )
    }

    private fun reduceLocationSnapshot(
        state: VoiceUiState,
        event: VoiceUiEvent.LocationSnapshot
    ): VoiceReduceResult {
        // Status matching trims and uppercases the raw value, and Kotlin's uppercase is
        // locale-independent; the effect still gets the original turnStatus.
        val status = event.turnStatus.trim().uppercase()
        val isTerminal = status == "COMPLETED" || status == "FAILED" || status == "CANCELLED"
        // PROCESSING and WAITING_LOCATION keep text pending, COMPLETED, FAILED and CANCELLED clear
        // it, and any other value keeps the previous flag.
        val nextThinking = when {
            status == "PROCESSING" || status == "WAITING_LOCATION" -> true
            isTerminal -> false
            else -> state.isAgentTextPending
        }
        // Only terminal statuses clear the tool progress text; every other status keeps it.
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
        // The action is built once and passed to HandleClientAction in both paths below.
        val action = RealtimeVoiceClientAction(
            action = event.action,
            module = event.module,
            params = event.params,
            epoch = event.epoch,
            turnId = event.turnId
        )
        // Schedule update and delete are not applied to the timeline: the state is returned
        // unchanged, a warning is logged, and the action is still handed on as an effect.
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
        // Both card reducers run for every action; each returns its input unchanged unless the
        // action and module match its own pair.
        next = reduceScheduleQueryCard(next, event)
        next = reduceScheduleCreateCard(next, event)

        val effects = mutableListOf<VoiceUiEffect>()
        effects.add(VoiceUiEffect.MarkReplyProgress())
        effects.add(VoiceUiEffect.HandleClientAction(action))

        // query/schedule: persist the card against the latest user message.
        if (event.action == "query" && event.module == "schedule") {
            // The card is tied to the zero-based ordinal of the latest user message. Example:
            // three USER messages give ordinal 2; no USER message gives -1 and nothing is
            // persisted.
            val query = parseScheduleQueryParams(event.params)
            val userTurnCount = next.messages.count { it.role == Role.USER }
            val scheduleUserIdx = userTurnCount - 1
            if (query != null && scheduleUserIdx >= 0) {
                effects.add(
                    VoiceUiEffect.PersistScheduleQueryCard(
                        result = query,
                        userOrdinal = scheduleUserIdx
                    )
                )
            }
        }

        if (event.action == "create" && event.module == "schedule") {
            // duplicate is computed on the state from before this action, so it is true only if a
            // card with the same non-null key already existed.
            val idem = createScheduleIdempotencyKey(event.params)
            val duplicate = state.messages.any {
                it.scheduleCreate?.idempotencyKey == idem && idem != null
            }
            // The draft is read from the updated timeline, matching the key when there is one,
            // otherwise the latest create card.
            val draft = next.messages.lastOrNull {
                it.scheduleCreate != null && (idem == null || it.scheduleCreate?.idempotencyKey == idem)
            }?.scheduleCreate
            // Auto-confirmation happens only for a key not seen before and a draft that is PENDING
            // or FAILED.
            if (!duplicate && draft != null &&
                (draft.status == VoiceScheduleCreateStatus.PENDING ||
                    draft.status == VoiceScheduleCreateStatus.FAILED)
            ) {
                effects.add(VoiceUiEffect.AutoConfirmScheduleCreate(draft.draftId))
            }
        }

        return VoiceReduceResult(next, effects)
    }

    private fun reduceScheduleQueryCard(
        state: VoiceUiState,
        event: VoiceUiEvent.ClientAction
    ): VoiceUiState {
        // Only query/schedule actions change the timeline here.
        if (event.action != "query" || event.module != "schedule") return state
        val query = parseScheduleQueryParams(event.params)
        // Unparsable params leave the timeline as it is; the log records the param keys and the
        // type of the items value.
        if (query == null) {
            VoiceRtcDiag.w(
                "VoiceClientAction",
                "query/schedule params unparsable, skip card keys=${event.params.keys} itemsType=${event.params["items"]?.javaClass?.simpleName}"
            )
            return state
        }
        val updated = state.messages.toMutableList()
        val lastUserIndex = updated.indexOfLast { it.role == Role.USER }
        // Cards are replaced only after the latest user message; with no user message the index is
        // -1 and the search starts at 0.
        val replaceFrom = (lastUserIndex + 1).coerceAtLeast(0)
        // Without a turn id any query card after the latest user message matches; with one, the
        // card's turn id must match.
        val existingIndex = updated.indices.lastOrNull { idx ->
            idx >= replaceFrom &&
                updated[idx].scheduleQuery != null &&
                (event.turnId == null || updated[idx].turnId == event.turnId)
        }
        val replacement = AIConvMessage(
            role = Role.AGENT,
            content = "",
            turnId = event.turnId,
            scheduleQuery = query
        )
        if (existingIndex != null) {
            // Replacing keeps the old timestamp, so the card keeps its place in time order.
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
        // A draft that cannot be parsed, logged as a missing title, adds no card.
        val parsedDraft = parseScheduleCreateDraft(event.params)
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
        // The match keys on idempotencyKey when present.
        val idempotencyKey = parsedDraft.idempotencyKey
        // With an idempotency key any earlier card with that key matches; otherwise only cards after the last user turn.
        val existingIndex = updated.indices.lastOrNull { idx ->
            if (updated[idx].scheduleCreate == null) return@lastOrNull false
            // A keyed card can match anywhere in the history, even before the latest user message.
            if (idempotencyKey != null) {
                updated[idx].scheduleCreate?.idempotencyKey == idempotencyKey
            } else {
                idx >= replaceFrom && (event.turnId == null || updated[idx].turnId == event.turnId)
            }
        }
        val replacement = AIConvMessage(
            role = Role.AGENT,
            content = "",
            turnId = event.turnId,
            scheduleCreate = parsedDraft
        )
        if (existingIndex != null) {
            val previousDraft = updated[existingIndex].scheduleCreate
            // Keeps the earlier draftId and createdEventId, and keeps the earlier status once it
            // has left PENDING. Example: a FAILED card updated by a PENDING draft stays FAILED
            // with the same draftId.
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
            // The new card content replaces the old one at the same index, keeping its timestamp.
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

  // UI state reducer for the voice realtime state machine.
    private fun reduceAgentSessionEnd(
        state: VoiceUiState,
        event: VoiceUiEvent.AgentSessionEnd
    ): VoiceReduceResult {
        // A blank or missing reason becomes "agent_decision".
        val reason = event.reason?.takeIf { it.isNotBlank() } ?: "agent_decision"
        // When VoiceAudioPolicy reports audio output failure in the reason or the detail, output
        // switches to text-only with a text fallback error.
        val audioOutputFailed = VoiceAudioPolicy.isAudioOutputFailed(reason) ||
            VoiceAudioPolicy.isAudioOutputFailed(event.detail)
        // A pending end also closes input, and closed input stays closed.
        val inputClosed = event.inputClosed || event.pending || state.inputClosed

        var next = state
        if (audioOutputFailed) {
            next = next.copy(
                outputMode = "text_only",
                recoverableError = VoiceRecoverableError(
                    i18nKey = "voice.error.audioOutputFailed",
                    recovery = VoiceErrorRecovery.TextFallback,
                    textFallback = true
                )
            )
        }

        // The phase is always Ending here; the session is only marked with MarkServerEnding, not
        // ended.
        next = next.copy(
            inputClosed = inputClosed,
            phase = VoiceSessionPhase.Ending,
            activeTurnId = event.turnId ?: next.activeTurnId,
            activeRevision = event.revision ?: next.activeRevision,
            activeEpoch = event.epoch ?: next.activeEpoch,
            statusHintKey = null
        )
        // CloseSessionInput is emitted only when input changes from open to closed, and it comes
        // before MarkServerEnding.
        val effects = buildList {
            if (inputClosed && !state.inputClosed) add(VoiceUiEffect.CloseSessionInput)
            add(VoiceUiEffect.MarkServerEnding(reason))
        }
        return VoiceReduceResult(next, effects)
    }

    private fun reduceConversationEnd(
        state: VoiceUiState,
        event: VoiceUiEvent.ConversationEnd
    ): VoiceReduceResult {
        val reason = event.reason?.takeIf { it.isNotBlank() } ?: "voice_command"
        // Input is closed in state without a CloseSessionInput effect, and EndSession follows
        // MarkServerEnding with the same reason.
        val next = state.copy(
            inputClosed = true,
            lastPlaybackStatus = event.playbackStatus,
            phase = VoiceSessionPhase.Ending,
            statusHintKey = null
        )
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
                    capabilitiesPresent = event.capabilitiesPresent,
                    playbackCompletionAck = event.capabilitiesPlaybackCompletionAck,
                    source = "client_playback_ready"
                )
            )
        )

    private fun applyPlaybackAckCapability(
        state: VoiceUiState,
        capabilitiesPresent: Boolean,
        ack: Boolean?
    ): VoiceUiState {
        // The first capability report wins; once locked, later reports change nothing in state.
        if (state.playbackCompletionAckCapabilityLocked) return state
        // Confirmed only when capabilities are present and the ack is exactly true; null counts as
        // false. Example: a first report with ack null gives false, and a later ack true does not
        // change it.
        return state.copy(
            playbackCompletionAckCapabilityLocked = true,
            playbackCompletionAckConfirmed = capabilitiesPresent && ack == true
        )
    }

    private fun reduceSessionResumed(
        state: VoiceUiState,
        event: VoiceUiEvent.SessionResumed
    ): VoiceReduceResult {
        val effects = mutableListOf<VoiceUiEffect>()
        // The generation bump and RTC recovery are always emitted first, in that order.
        effects += VoiceUiEffect.OnGenerationBump(event.generation)
        effects += VoiceUiEffect.RecoverAfterRtc("session_resumed")

        // Resumption drops streamed assistant text, tool progress and pending flags.
        var next = clearAssistantStreaming(state, true)
        // Resets turn state, errors, progress, status text and candidate turn, sets the
        // reconnected hint, and closes the append window so a resumed transcript is not appended
        // to an old text turn. maxEpoch only grows, while activeEpoch takes the event epoch
        // directly.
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
                statusHintKey = "voice.status.reconnected",
                statusMessageText = null
            ),
            "session_resumed"
        )

        // Only three recovery points are handled; any other value keeps the current phase and adds
        // no effect.
        when (event.recoveryPoint) {
            "listening" -> {
                next = next.copy(
                    phase = VoiceSessionPhase.fromServerState(event.recoveryPoint) ?: next.phase
                )
                effects += VoiceUiEffect.EnsureUplink("session_resumed_${event.recoveryPoint}")
            }
            "speaking" -> {
                // Under Hard suppression the phase still shows Speaking but the agent stays muted.
                if (next.agentPlaybackSuppressed == AgentPlaybackSuppression.Hard) {
                    next = next.copy(
                        phase = VoiceSessionPhase.Speaking
                    )
                } else {
                    next = next.copy(
                        isAgentAudioMutedByInterrupt = false,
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
        // A snapshot replaces any streamed assistant text with its own.
        var next = clearAssistantStreaming(state, true)
        // A missing or unknown server state keeps the current phase.
        val phase = event.state?.let { VoiceSessionPhase.fromServerState(it) }
        val endedByState = phase == VoiceSessionPhase.Ending
        // Input is closed when it already was, when the snapshot says so, when it reports Ending,
        // or when it carries a playback completion.
        val inputClosed = state.inputClosed ||
            event.inputClosed ||
            endedByState ||
            event.playbackCompletion != null
        // generation changes only for positive values; the current assistant text is replaced by
        // the snapshot's text or emptied.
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
            statusHintKey = null,
            audioPolicyVersion = event.audioPolicyVersion
                ?.let { VoiceAudioPolicy.normalizeNegotiatedVersion(it) }
                ?: next.audioPolicyVersion,
            audioPolicyApplied = event.audioPolicyApplied ?: next.audioPolicyApplied,
            inputClosed = inputClosed
        )
        // Capabilities in a snapshot count as present; because of the lock, only the first report
        // sets the confirmed flag.
        event.capabilities?.let {
            next = applyPlaybackAckCapability(next, capabilitiesPresent = true, ack = it.playbackCompletionAck)
        }
        val userText = event.userText
        // The snapshot's user text is added as a final bubble only while input stays open.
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
        // Non-blank assistant text becomes the final trailing assistant bubble for the turn.
        if (!assistantText.isNullOrBlank()) {
            next = upsertTrailingAssistant(
                state = next,
                text = assistantText,
                turnId = event.turnId,
                isPartial = false
            )
        }

        // Effects: close input on the open-to-closed change, mark server ending when Ending or a
        // completion is present, bind the completion, then apply capabilities.
        val effects = buildList {
            if (inputClosed && !state.inputClosed) add(VoiceUiEffect.CloseSessionInput)
            if (endedByState || event.playbackCompletion != null) {
                add(VoiceUiEffect.MarkServerEnding("control_snapshot"))
            }
            event.playbackCompletion?.let { add(VoiceUiEffect.BindPlaybackCompletion(it)) }
            if (event.capabilities != null) {
                add(
                    VoiceUiEffect.ApplyPlaybackCompletionAckCapability(
                        capabilitiesPresent = true,
                        playbackCompletionAck = event.capabilities.playbackCompletionAck,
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
        // Audio output failure reported in message or code ends the session without an agent end
        // and switches to text-only output.
        if (VoiceAudioPolicy.isAudioOutputFailed(event.message) ||
            VoiceAudioPolicy.isAudioOutputFailed(event.code)
        ) {
            val cleared = state.copy(
                toolProgressText = null,
                toolProgressMessageKey = null,
                isAgentTextPending = false,
                outputMode = "text_only",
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
                    VoiceUiEffect.EndSession("audio_output_failed", emitAgentEnd = false)
                )
            )
        }
        // The error stage decides the i18n key, the recovery, the text fallback and whether the
        // session returns to listening.
        val mapped = VoiceUiI18n.mapErrorStage(event.stage)
        val effects = mutableListOf<VoiceUiEffect>(VoiceUiEffect.MarkReplyProgress(fromError = true))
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
        // Returning to listening also unmutes the agent and clears pending guidance, without
        // checking playback suppression.
        if (mapped.returnToListening) {
            next = next.copy(
                phase = VoiceSessionPhase.Listening,
                isAgentAudioMutedByInterrupt = false,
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
        // With clearPending false, tool progress and the pending flag are kept. The assistant
        // epoch always resets to -1 and the text to empty, so the next delta starts a new text.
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
        // Returns the same state when there is nothing to clear.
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
        // A null or blank server id leaves the state unchanged.
        val server = serverTurnId?.takeIf { it.isNotBlank() } ?: return state
        val current = state.lastTextInputTurnId
        return when {
            // No text turn id bound yet: take the server's.
            current == null -> state.copy(lastTextInputTurnId = server)
            // Same id: nothing to remap.
            current == server -> state
            else -> remapUserTurnId(state, from = current, to = server)
        }
    }

    /** Rewrites the turnId of user messages (and the matching bookkeeping ids) from [from] to [to]. */
    private fun remapUserTurnId(state: VoiceUiState, from: String?, to: String): VoiceUiState {
        if (from == to) return state
        // Only USER messages are remapped; agent bubbles keep their turn ids.
        val remapped = state.messages.map { msg ->
            if (msg.role == AIConvMessage.Role.USER && msg.turnId == from) {
                msg.copy(turnId = to)
            } else {
                msg
            }
        }
        // Bookkeeping ids are moved only if they pointed at the old id.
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
        val isTextSource = source.equals("text", ignoreCase = true)
        if (appendMode && state.textAppendWindowOpen) {
            // Inside the append window the bound text turn id wins over the server's.
            if (rawTurnId != null) return lastTextInputTurnId ?: rawTurnId
            // Without a raw id, the bound text turn is used, then the candidate user turn.
            return lastTextInputTurnId ?: state.candidateUserTurnId
        }
        // Outside the append window, the raw id is used as is, even when null.
        if (!state.textAppendWindowOpen) return rawTurnId
        // A text-sourced transcript, or one repeating the last text input, without its own id
        // joins the last text turn.
        if (rawTurnId == null && lastTextInputTurnId != null &&
            (isTextSource || rawContent == state.lastTextInputContent)
        ) {
            return lastTextInputTurnId
        }
        // Example: window open, lastTextInputTurnId "t1", lastTextInputContent "hello"; a
        // non-append transcript "hello" with no id resolves to "t1", while one with its own id
        // keeps that id.
        return rawTurnId
    }

        /**
         * Finds the user bubble the text belongs to and merges into it, or appends a new bubble.
         * Matching is tried in order: turn id, then the text turn in append mode, utterance id,
         * the trailing bubble during a wait phrase, a trailing partial or same-utterance bubble,
         * and a trailing exact duplicate; later checks can drop a match again.
         */
        private fun upsertUserTurn(
                state: VoiceUiState,
                text: String,
                turnId: String?,
                revision: Int?,
                utteranceId: String?,
                isFinal: Boolean,
                appendMode: Boolean,
        ): VoiceUiState {
                // 从尾部查找 turnId 匹配的 USER 气泡；未命中或 turnId 为空时返回 null
                fun indexOfUserTurn(list: List<AIConvMessage>, turnId: String?): Int? {
                        if (turnId.isNullOrBlank()) return null
                        val found = list.indexOfLast {
                                it.role == AIConvMessage.Role.USER && it.turnId == turnId
                        }
                        return if (found >= 0) found else null
                }

                // 同上，按 utteranceId 匹配
                fun indexOfUserUtterance(list: List<AIConvMessage>, utteranceId: String?): Int? {
                        if (utteranceId.isNullOrBlank()) return null
                        val found = list.indexOfLast {
                                it.role == AIConvMessage.Role.USER && it.utteranceId == utteranceId
                        }
                        return if (found >= 0) found else null
                }

                // index 之后是否已有 AGENT 回复
                fun hasAgentAfter(list: List<AIConvMessage>, index: Int): Boolean =
                        (index + 1 until list.size).any { list[it].role == AIConvMessage.Role.AGENT }

                var resolvedTurnId = turnId
                // Only the empty string is rejected here; the callers filter blank text
                // themselves.
                if (text.isEmpty()) return state
                val list = state.messages.toMutableList()
                // A null or blank turn id gives no match.
                var idx: Int? = indexOfUserTurn(list, turnId)
                // appendMode：回落到最近一次文本输入的 turnId，再按其内容匹配
                if (idx == null && appendMode) {
                        // Append mode falls back to the text turn id, then to the latest USER
                        // bubble whose content equals the last text input.
                        idx = indexOfUserTurn(list, state.lastTextInputTurnId)
                        if (idx == null) {
                                val found = list.indexOfLast {
                                        it.role == AIConvMessage.Role.USER &&
                                                it.content == state.lastTextInputContent
                                }
                                idx = if (found < 0 || state.lastTextInputContent.isNullOrBlank()) null else found
                        }
                }
                // Outside append mode the utterance id is tried next.
                if (idx == null && !appendMode) {
                        idx = indexOfUserUtterance(list, utteranceId)
                }
                // During a wait phrase the text continues the trailing user bubble, whatever its
                // ids.
                if (idx == null && state.waitPhraseActive && !appendMode) {
                        if (list.lastOrNull()?.role == AIConvMessage.Role.USER) {
                                idx = list.lastIndex
                        }
                }
                // 无 turnId：尾部 USER 气泡仍是 partial 或同一 utterance 时续写
                if (idx == null && turnId.isNullOrBlank() && !appendMode) {
                        if (list.lastOrNull()?.role == AIConvMessage.Role.USER) {
                                val last = list.last()
                                val lastMatchesUtterance =
                                        !utteranceId.isNullOrBlank() && last.utteranceId == utteranceId
                                if (last.isPartial || lastMatchesUtterance) {
                                        idx = list.lastIndex
                                }
                        }
                }
                // 无 turnId / utteranceId：尾部 USER 气泡文本完全相同时视为重复
                if (idx == null && turnId.isNullOrBlank() && utteranceId.isNullOrBlank() && !appendMode) {
                        if (list.lastOrNull()?.role == AIConvMessage.Role.USER) {
                                val last = list.last()
                                if (!hasAgentAfter(list, list.lastIndex) && last.content == text) {
                                        idx = list.lastIndex
                                }
                        }
                }
                // Outside append mode and the append window, a matched bubble already answered by
                // the agent is not reused, so a new bubble is appended.
                if (idx != null && !appendMode && !state.textAppendWindowOpen && hasAgentAfter(list, idx)) {
                        idx = null
                }
                // 已 final 的气泡属于另一条 utterance 时不再并入
                if (idx != null && !appendMode && !state.waitPhraseActive) {
                        // This utterance check is skipped during a wait phrase.
                        val message = list[idx]
                        if (!message.isPartial &&
                                !utteranceId.isNullOrBlank() &&
                                !message.utteranceId.isNullOrBlank() &&
                                utteranceId != message.utteranceId
                        ) {
                                idx = null
                        }
                }
                if (idx != null) {
                        val existing = list[idx]
                        // Out-of-order revisions are ignored. Example: stored revision 3 ignores
                        // an incoming 2; a null revision on either side is accepted.
                        if (revision != null &&
                                existing.revision != null &&
                                revision < existing.revision
                        ) {
                                return state
                        }
                        // isFinal is passed as the overlapsTail argument of the merge.
                        val merged = mergeUserTranscript(
                                state,
                                existing.content,
                                text,
                                isFinal,
                                appendMode,
                                existing.utteranceId,
                                utteranceId,
                        )
                        // Without a turn id, the bubble keeps the turn id it already had.
                        if (turnId == null) {
                                resolvedTurnId = existing.turnId
                        }
                        list[idx] = existing.copy(
                                content = merged,
                                turnId = resolvedTurnId,
                                revision = revision ?: existing.revision,
                                utteranceId = utteranceId ?: existing.utteranceId,
                                isPartial = !isFinal,
                        )
                        val openedState = state.copy(messages = list)
                        // When the merged bubble belongs to the text turn, lastTextInputTurnId
                        // follows the resolved id.
                        if (openedState.textAppendWindowOpen &&
                                resolvedTurnId != null &&
                                openedState.lastTextInputTurnId != null &&
                                (
                                        resolvedTurnId == openedState.lastTextInputTurnId ||
                                                existing.turnId == openedState.lastTextInputTurnId
                                        )
                        ) {
                                return openedState.copy(lastTextInputTurnId = resolvedTurnId)
                        }
                        return openedState
                }
                // No match: a new bubble is appended, and only this path clears userTurnPending.
                list.add(
                        AIConvMessage(
                                role = AIConvMessage.Role.USER,
                                content = text,
                                turnId = turnId,
                                revision = revision,
                                utteranceId = utteranceId,
                                isPartial = !isFinal,
                        ),
                )
                return state.copy(messages = list, userTurnPending = false)
        }

        private fun replaceUserBubbleText(
                state: VoiceUiState,
                text: String,
                turnId: String?,
        ): VoiceUiState {
                val list = state.messages.toMutableList()
                // Without a turn id, the latest USER bubble is rewritten.
                val found = if (!turnId.isNullOrBlank()) {
                        list.indexOfLast { it.role == AIConvMessage.Role.USER && it.turnId == turnId }
                } else {
                        list.indexOfLast { it.role == AIConvMessage.Role.USER }
                }
                if (found < 0) return state
                // 已有 AGENT 回复跟在后面时不再改写
                if ((found + 1 until list.size).any { list[it].role == AIConvMessage.Role.AGENT }) {
                        return state
                }
                // The rewritten bubble becomes final.
                list[found] = list[found].copy(content = text, isPartial = false)
                return state.copy(messages = list)
        }

        private fun reducePrefillGreeting(
                state: VoiceUiState,
                event: VoiceUiEvent.PrefillGreeting,
        ): VoiceReduceResult {
                val text = event.text.trim()
                // Empty text and the handoff greeting are never prefilled.
                if (text.isEmpty() || isHiddenVoiceSwitchHandoffGreeting(text)) {
                        return VoiceReduceResult(state)
                }
                // Suppressed continued greetings are not prefilled either.
                if (state.shouldSuppressContinuedGreeting) {
                        return VoiceReduceResult(state)
                }
                // An existing greeting bubble is matched by turn id alone and filled only when
                // blank.
                val idx = state.messages.indexOfLast { it.turnId == "turn_greeting" }
                if (idx >= 0) {
                        // 已有内容的问候气泡不覆盖
                        if (!state.messages[idx].content.isBlank()) {
                                return VoiceReduceResult(state)
                        }
                        val list = state.messages.toMutableList()
                        list[idx] = list[idx].copy(content = text)
                        return VoiceReduceResult(state.copy(messages = list, lastGreetingText = text))
                }
                // A pending greeting without a bubble is left alone.
                if (state.greetingBubblePending) {
                        return VoiceReduceResult(state)
                }
                val list = state.messages.toMutableList()
                list.add(
                        AIConvMessage(
                                role = AIConvMessage.Role.AGENT,
                                content = text,
                                turnId = "turn_greeting",
                                isPartial = true,
                        ),
                )
                // The new bubble is partial and opens streaming with no epoch bound, so the first
                // delta with an epoch can claim it.
                return VoiceReduceResult(
                        state.copy(
                                messages = list,
                                greetingBubblePending = true,
                                greetingStreamingOpen = true,
                                greetingFinalized = false,
                                greetingEpoch = null,
                                greetingBubbleClaimed = false,
                                lastGreetingText = text,
                                greetingTurnId = "turn_greeting",
                        ),
                )
        }

        private fun openGreetingStreaming(state: VoiceUiState, epoch: Int?): VoiceUiState {
                // Suppressed: only the stream flags are set and no bubble is created.
                if (state.shouldSuppressContinuedGreeting) {
                        return state.copy(greetingStreamingOpen = true, greetingFinalized = false)
                }
                val opened = state.copy(greetingStreamingOpen = true, greetingFinalized = false)
                // An existing greeting bubble is reused and only marked pending.
                val withBubble = if (opened.messages.any { it.turnId == "turn_greeting" }) {
                        opened.copy(greetingBubblePending = true)
                } else {
                        // 尚无问候气泡：先放一个空的 AGENT 气泡等待流式文本
                        val list = opened.messages.toMutableList()
                        list.add(
                                AIConvMessage(
                                        role = AIConvMessage.Role.AGENT,
                                        content = "",
                                        turnId = "turn_greeting",
                                        isPartial = true,
                                ),
                        )
                        opened.copy(
                                messages = list,
                                greetingBubblePending = true,
                                greetingBubbleClaimed = false,
                                greetingTurnId = "turn_greeting",
                        )
                }
                if (epoch != null) {
                        // With an epoch, the greeting is bound to it.
                        return bindGreetingEpoch(withBubble, epoch)
                }
                return withBubble
        }

        private fun closeGreetingStreaming(state: VoiceUiState, reason: String): VoiceUiState {
                // Returns the same state when neither flag is set.
                if (!state.greetingStreamingOpen && !state.greetingBubblePending) {
                        return state
                }
                return state.copy(greetingBubblePending = false, greetingStreamingOpen = false)
        }

        private fun bindGreetingEpoch(state: VoiceUiState, epoch: Int): VoiceUiState {
                val hasGreeting = state.greetingBubblePending ||
                        state.greetingStreamingOpen ||
                        state.messages.any { it.turnId == "turn_greeting" }
                // Without any greeting and no earlier binding, nothing is bound.
                if (!hasGreeting && state.greetingEpoch == null) {
                        return state
                }
                // Binding is first-wins: a greeting already bound to another epoch keeps it,
                // finalized or not.
                if (state.greetingFinalized && state.greetingEpoch != null && state.greetingEpoch != epoch) {
                        return state
                }
                val boundEpoch = state.greetingEpoch ?: epoch
                // 已绑定到其他 epoch 时不再改绑
                if (state.greetingEpoch != null && state.greetingEpoch != epoch) {
                        return state
                }
                // The greeting counts as pending when any greeting flag or bubble exists.
                val pending = state.greetingBubblePending || hasGreeting
                // activeEpoch and maxEpoch only grow, while currentAssistantEpoch follows the event.
                // Example: activeEpoch 3, maxEpoch 5, epoch 4 gives activeEpoch 4, maxEpoch 5,
                // currentAssistantEpoch 4.
                return state.copy(
                        greetingBubblePending = pending,
                        greetingStreamingOpen = true,
                        greetingEpoch = boundEpoch,
                        activeEpoch = maxOf(state.activeEpoch, epoch),
                        currentAssistantEpoch = epoch,
                        maxEpoch = maxOf(state.maxEpoch, epoch),
                )
        }

        /**
         * Decides whether a delta or end with this epoch belongs to the greeting bubble.
         */
        private fun canClaimGreetingBubble(state: VoiceUiState, epoch: Int, fromEnd: Boolean): Boolean {
                val hasGreetingBubble = state.messages.any { it.turnId == "turn_greeting" }
                if (!hasGreetingBubble && !state.greetingBubblePending && !state.greetingStreamingOpen) {
                        return false
                }
                // epoch < 0 表示未携带 epoch，不做比对
                if (state.greetingFinalized && state.greetingEpoch != null) {
                        // A finalized greeting only takes its own epoch or an event without one.
                        return epoch < 0 || epoch == state.greetingEpoch
                }
                if (state.greetingEpoch != null) {
                        // A bound epoch with the stream closed rejects deltas but still lets an
                        // end of that epoch through.
                        if (!state.greetingStreamingOpen && !fromEnd) {
                                return false
                        }
                        return epoch < 0 || epoch == state.greetingEpoch
                }
                // An open stream with no bound epoch claims any epoch.
                if (state.greetingStreamingOpen) {
                        return true
                }
                // Unbound and closed outside the greeting, connecting and waiting-ready phases:
                // only an end claims, and only if the greeting is not finalized. Example: phase
                // Listening with a delta gives false.
                if (state.phase != VoiceSessionPhase.Greeting &&
                        state.phase != VoiceSessionPhase.Connecting &&
                        state.phase != VoiceSessionPhase.WaitingReady
                ) {
                        return fromEnd && !state.greetingFinalized
                }
                return true
        }

        /**
         * Unlike the any checks elsewhere, this index also requires the AGENT role; -1 means none.
         */
        private fun greetingBubbleIndex(state: VoiceUiState): Int =
                state.messages.indexOfLast {
                        it.role == AIConvMessage.Role.AGENT && it.turnId == "turn_greeting"
                }

        private fun shouldDropSuppressedGreeting(state: VoiceUiState, text: String): Boolean {
                // The handoff greeting is always dropped.
                if (isHiddenVoiceSwitchHandoffGreeting(text)) {
                        return true
                }
                // With no open stream or pending bubble, text is dropped only during the greeting
                // phases before finalization; with either flag set it is always dropped.
                if (!state.greetingStreamingOpen && !state.greetingBubblePending) {
                        return !state.greetingFinalized && (
                                state.phase == VoiceSessionPhase.Greeting ||
                                        state.phase == VoiceSessionPhase.Connecting ||
                                        state.phase == VoiceSessionPhase.WaitingReady
                                )
                }
                return true
        }

    private fun tryAttachGreetingDelta(
        state: VoiceUiState,
        epoch: Int,
        text: String
    ): VoiceUiState? {
        // Suppressed greeting text is not stored, but epochs advance; returning non-null stops the
        // normal assistant path.
        if (state.shouldSuppressContinuedGreeting && shouldDropSuppressedGreeting(state, text)) {
            return state.copy(
                greetingStreamingOpen = state.greetingStreamingOpen || state.phase == VoiceSessionPhase.Greeting,
                suppressUserActivePlaceholder = false,
                activeEpoch = if (epoch >= 0) maxOf(state.activeEpoch, epoch) else state.activeEpoch,
                currentAssistantEpoch = if (epoch >= 0) epoch else state.currentAssistantEpoch,
                maxEpoch = if (epoch >= 0) maxOf(state.maxEpoch, epoch) else state.maxEpoch
            )
        }
        // null lets the delta go to the normal assistant bubble.
        if (!canClaimGreetingBubble(state, epoch, fromEnd = false)) return null
        val index = greetingBubbleIndex(state)
        if (index < 0) return null

        // The first delta with a non-negative epoch binds the greeting to it.
        val base = if (state.greetingEpoch == null && epoch >= 0) {
            state.copy(greetingEpoch = epoch)
        } else {
            state
        }
        val bubble = base.messages[index]
        // Merge examples: bubble "Hello" with "Hello there" gives "Hello there"; bubble "Hello
        // there" with "there" keeps "Hello there"; bubble "Hello" with " world" gives "Hello
        // world".
        val merged = when {
            bubble.content.isEmpty() -> text
            text.startsWith(bubble.content) && text.length > bubble.content.length -> text
            bubble.content.contains(text) -> bubble.content
            text.isNotEmpty() &&
                !bubble.content.startsWith(text) &&
                !text.startsWith(bubble.content) -> bubble.content + text
            else -> bubble.content
        }
        val next = base.messages.toMutableList()
        next[index] = bubble.copy(
            content = merged,
            isPartial = true
        )
        // The bubble stays partial until an end arrives.
        return base.copy(
            isAgentSpeaking = true,
            suppressUserActivePlaceholder = false,
            activeEpoch = if (epoch >= 0) maxOf(base.activeEpoch, epoch) else base.activeEpoch,
            messages = next,
            currentAssistantEpoch = if (epoch >= 0) epoch else base.currentAssistantEpoch,
            lastGreetingText = merged,
            lastGreetingReadyId = "turn_greeting",
            maxEpoch = if (epoch >= 0) maxOf(base.maxEpoch, epoch) else base.maxEpoch
        )
    }

    private fun tryAttachGreetingEnd(
        state: VoiceUiState,
        epoch: Int,
        text: String
    ): VoiceUiState? {
        // A suppressed end closes the stream and clears the greeting text without touching the
        // bubble.
        if (state.shouldSuppressContinuedGreeting && shouldDropSuppressedGreeting(state, text)) {
            return state.copy(
                isAgentSpeaking = false,
                greetingStreamingOpen = false,
                greetingMuted = true,
                lastGreetingText = "",
                suppressUserActivePlaceholder = false,
                activeEpoch = if (epoch >= 0) maxOf(state.activeEpoch, epoch) else state.activeEpoch,
                currentAssistantEpoch = if (epoch >= 0) epoch else state.currentAssistantEpoch,
                maxEpoch = if (epoch >= 0) maxOf(state.maxEpoch, epoch) else state.maxEpoch
            )
        }
        if (!canClaimGreetingBubble(state, epoch, fromEnd = true)) return null
        val index = greetingBubbleIndex(state)
        if (index < 0) return null
        val streamed = state.messages[index].content.trim()
        val canonical = text.trim()
        // The greeting phases decide whether text agreement is required below.
        val greetingActive =
            state.phase == VoiceSessionPhase.Greeting ||
                state.phase == VoiceSessionPhase.Connecting ||
                state.phase == VoiceSessionPhase.WaitingReady
        // Outside the greeting phases an unclaimed bubble is only finalised when both texts agree.
        if (state.greetingEpoch == null && !greetingActive) {
            if (canonical.isEmpty() || streamed.isEmpty()) return null
            // Example: streamed "Hello" and end "Hello there" agree by prefix; streamed "Hi" and
            // end "Hello" do not, and the end goes to the normal assistant bubble.
            if (streamed != canonical &&
                !canonical.startsWith(streamed) && !streamed.startsWith(canonical)
            ) {
                return null
            }
        }
        val next = state.messages.toMutableList()
        // The end text wins; blank end text keeps the streamed text.
        val finalText = canonical.ifBlank { streamed }
        next[index] = next[index].copy(
            content = finalText,
            turnId = "turn_greeting",
            isPartial = false
        )
        // Sets greetingMuted; greetingEpoch is bound only if unset and the epoch is non-negative.
        // greetingStreamingOpen is left as is.
        return state.copy(
            isAgentSpeaking = false,
            messages = next,
            greetingMuted = true,
            greetingEpoch = state.greetingEpoch ?: epoch.takeIf { it >= 0 },
            lastGreetingText = finalText,
            lastGreetingReadyId = "turn_greeting",
            currentAssistantEpoch = if (epoch >= 0) epoch else state.currentAssistantEpoch
        )
    }

    private fun upsertTrailingAssistant(
        state: VoiceUiState,
        text: String,
        turnId: String?,
        isPartial: Boolean
    ): VoiceUiState {
        // The handoff greeting never becomes an assistant bubble.
        if (isHiddenVoiceSwitchHandoffGreeting(text)) {
            return state
        }
        val messages = state.messages.toMutableList()
        val last = messages.lastOrNull()
        // The trailing bubble is reused when it is a plain agent bubble that is partial, of the
        // same turn or with the same text; greeting bubbles and schedule cards are never
        // overwritten.
        val updateExisting = last != null &&
            last.role == AIConvMessage.Role.AGENT &&
            last.turnId != "turn_greeting" &&
            last.scheduleQuery == null &&
            last.scheduleCreate == null &&
            (last.isPartial || (turnId != null && last.turnId == turnId) || last.content == text)
        if (updateExisting) {
            val idx = messages.lastIndex
            messages[idx] = last!!.copy(
                content = text,
                isPartial = isPartial,
                turnId = turnId ?: last.turnId
            )
        } else {
            // Look for an agent bubble of this turn after the latest user message.
            val lastUserIdx = messages.indexOfLast { it.role == AIConvMessage.Role.USER }
            val searchFrom = (lastUserIdx + 1).coerceAtLeast(0)
            // Searches backwards so the latest match wins; a null or blank turn id matches any
            // plain agent bubble after the latest user message.
            val existingIdx = messages.withIndex().toList().asReversed().firstOrNull { (i, bubble) ->
                i >= searchFrom &&
                    bubble.role == AIConvMessage.Role.AGENT &&
                    bubble.turnId != "turn_greeting" &&
                    bubble.scheduleQuery == null &&
                    bubble.scheduleCreate == null &&
                    (turnId.isNullOrBlank() || bubble.turnId == turnId)
            }?.index
            if (existingIdx != null) {
                val existing = messages[existingIdx]
                messages[existingIdx] = existing.copy(
                    content = text,
                    isPartial = isPartial,
                    turnId = turnId ?: existing.turnId
                )
            } else {
                // No match: a new agent bubble is appended.
                messages.add(
                    AIConvMessage(
                        role = AIConvMessage.Role.AGENT,
                        content = text,
                        turnId = turnId,
                        isPartial = isPartial
                    )
                )
            }
        }
        return state.copy(messages = messages)
    }

    private fun finalizeTrailingAssistantPartial(
        state: VoiceUiState,
        turnId: String?
    ): VoiceUiState {
        val last = state.messages.lastOrNull() ?: return state
        if (last.role != AIConvMessage.Role.AGENT) return state
        if (last.scheduleQuery != null || last.scheduleCreate != null) return state
        // A final bubble is touched only when it has the same turn id; a null turn id leaves final
        // bubbles alone.
        if (!last.isPartial && (turnId == null || last.turnId != turnId)) return state
        val messages = state.messages.toMutableList()
        val idx = messages.lastIndex
        messages[idx] = last.copy(
            isPartial = false,
            turnId = turnId ?: last.turnId
        )
        return state.copy(messages = messages)
    }

    private fun removeTrailingIncompleteAssistant(state: VoiceUiState): VoiceUiState {
        val messages = state.messages.toMutableList()
        val last = messages.lastOrNull() ?: return state
        if (last.scheduleQuery != null || last.scheduleCreate != null) return state
        // Needs an agent bubble directly after a user bubble; it is removed whether partial or
        // final.
        if (messages.size < 2) return state
        if (last.role != AIConvMessage.Role.AGENT) return state
        val prev = messages[messages.lastIndex - 1]
        if (prev.role != AIConvMessage.Role.USER) return state
        messages.removeAt(messages.lastIndex)
        return state.copy(messages = messages)
    }

    private fun applyResponseCancelled(
        state: VoiceUiState,
        committedText: String?,
        turnId: String?
    ): VoiceUiState {
        val canonical = committedText?.trim().orEmpty()
        val messages = state.messages.toMutableList()
        // A turn id first searches that turn's plain agent bubble, then falls back to the latest
        // plain agent bubble.
        val idx = if (turnId.isNullOrBlank()) {
            messages.indexOfLast {
                it.role == AIConvMessage.Role.AGENT &&
                    it.scheduleQuery == null &&
                    it.scheduleCreate == null
            }.takeIf { i -> i >= 0 }
        } else {
            messages.indexOfLast {
                it.role == AIConvMessage.Role.AGENT &&
                    it.turnId == turnId &&
                    it.scheduleQuery == null &&
                    it.scheduleCreate == null
            }.takeIf { idx -> idx >= 0 }
                ?: messages.indexOfLast {
                    it.role == AIConvMessage.Role.AGENT &&
                        it.scheduleQuery == null &&
                        it.scheduleCreate == null
                }.takeIf { i -> i >= 0 }
        }

        return when {
            // Committed text is merged with preferRicherTranscript and finalized.
            idx != null && canonical.isNotEmpty() -> {
                val existing = messages[idx]
                messages[idx] = existing.copy(
                    content = preferRicherTranscript(existing.content, canonical),
                    isPartial = false
                )
                state.copy(messages = messages)
            }
            // Without committed text, a partial or blank bubble is removed and a finished one is
            // kept.
            idx != null && canonical.isEmpty() -> {
                val row = messages[idx]
                if (row.isPartial || row.content.isBlank()) {
                    messages.removeAt(idx)
                    state.copy(messages = messages)
                } else {
                    state
                }
            }
            // No bubble found but text committed: the trailing assistant bubble is upserted as
            // final.
            canonical.isNotEmpty() -> upsertTrailingAssistant(
                state,
                text = canonical,
                turnId = turnId,
                isPartial = false
            )
            else -> state
        }
    }

    private fun revokeCandidateUserTurn(
        state: VoiceUiState,
        turnId: String?,
        utteranceId: String?
    ): VoiceUiState {
        if (turnId.isNullOrBlank() && utteranceId.isNullOrBlank()) return state
        val messages = state.messages.toMutableList()
        // Only partial USER bubbles are revoked; finished ones stay.
        val idx = messages.indexOfLast { message ->
            message.role == AIConvMessage.Role.USER &&
                message.isPartial &&
                (
                    (!turnId.isNullOrBlank() && message.turnId == turnId) ||
                        (!utteranceId.isNullOrBlank() && message.utteranceId == utteranceId)
                    )
        }.takeIf { it >= 0 }
        return if (idx != null) {
            messages.removeAt(idx)
            state.copy(messages = messages)
        } else {
            state
        }
    }

    private fun mergeUserTranscript(
        state: VoiceUiState,
        existing: String,
        incoming: String,
        overlapsTail: Boolean,
        appendMode: Boolean,
        existingUtteranceId: String? = null,
        incomingUtteranceId: String? = null
    ): String {
        if (incoming.isEmpty()) return existing
        if (appendMode) {
            return mergeUserAppend(state, existing, incoming)
        }
        // Same utterance: the incoming text is a newer version and replaces the old one.
        if (!incomingUtteranceId.isNullOrBlank() && incomingUtteranceId == existingUtteranceId) {
            return incoming
        }
        // Outside EndCandidate, or with a blank bubble, incoming replaces existing.
        val candidate = state.phase == VoiceSessionPhase.EndCandidate && existing.isNotBlank()
        if (!candidate) return incoming
        if (overlapsTail) {
            // Keep the existing text when the incoming one is a whole trailing word group of it.
            if (existing.length > incoming.length && existing.endsWith(incoming)) {
                // Example: existing "call mom now", incoming "now": markerIdx 8 is a space, so
                // "call mom now" is kept; incoming "ow" points at "n" and replaces the text.
                val markerIdx = existing.length - incoming.length - 1
                if (markerIdx >= 0 && existing[markerIdx].isWhitespace()) {
                    return existing
                }
            }
            return incoming
        }
        // Non-final merges: "call" then "call mom" gives "call mom"; "call" then "mom" gives "call
        // mom" with a space added.
        return when {
            incoming.startsWith(existing) -> incoming
            incoming.contains(existing) -> incoming
            existing.startsWith(incoming) -> existing
            existing.last().isWhitespace() || incoming.first().isWhitespace() -> existing + incoming
            else -> "$existing $incoming"
        }
    }

    /**
     * Append merges are left to VoiceTranscriptAppendMerge, which also receives the last typed
     * text.
     */
    private fun mergeUserAppend(
        state: VoiceUiState,
        existing: String,
        incoming: String
    ): String {
        return VoiceTranscriptAppendMerge.merge(
            accumulated = existing,
            incoming = incoming,
            lastTextInputContent = state.lastTextInputContent
        )
    }

    /**
     * Returns the first word of the trimmed text, used to guess the typed base of a bubble.
     */
    fun guessTextInputBase(content: String): String {
        val trimmed = content.trim()
        // After trim the first character is not a space, so index 0 cannot occur and -1 returns
        // the whole text. Example: "hello" stays "hello".
        val firstAudioChar = trimmed.indexOfFirst { it == ' ' }
        return if (firstAudioChar > 0) trimmed.take(firstAudioChar) else trimmed
    }
}
