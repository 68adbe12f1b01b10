package com.example.dymestyandroid.ai.realtime

import java.util.Locale

// Maps each VoiceUiEvent to the next VoiceUiState and the effects to run.
object VoiceUiReducer {
  const val TURN_GREETING = "turn_greeting"
  const val VOICE_SWITCH_HANDOFF_GREETING = "Switched to voice. Let's continue."

  // True when the text is the greeting shown after switching from text to voice,
  // matched loosely over case, apostrophes and punctuation.
  fun isHiddenVoiceSwitchHandoffGreeting(text: String?): Boolean {
    // Null, empty or whitespace-only text is never treated as the handoff greeting.
    val trimmed = text?.trim().orEmpty()
    if (trimmed.isEmpty()) return false
    // Fast path for the exact greeting, ignoring case.
    if (trimmed.equals(VOICE_SWITCH_HANDOFF_GREETING, ignoreCase = true)) return true
    // Lowercases, turns curly apostrophes into straight ones, and collapses each run of whitespace
    // or ASCII/CJK punctuation into one space. For example, "Switched to voice!  Let’s continue."
    // becomes "switched to voice let's continue".
    val normalized = trimmed
      .lowercase(Locale.ROOT)
      .replace('’', '\'')
      .replace('‘', '\'')
      .replace(Regex("[\\s,;.!?。！？、]+"), " ")
      .trim()
    // The CJK phrases are checked on the trimmed text rather than the normalized text, because
    // lowercasing and punctuation folding leave them unchanged.
    if (normalized == "switched to voice let's continue" ||
      normalized == "switch to voice let's continue" ||
      trimmed.contains("已切换到语音") ||
      trimmed.contains("切换到语音")
    ) {
      return true
    }
    // Loose fallback: any text containing "switch to voice" or "switched to voice" counts, even
    // inside a longer sentence.
    return normalized.contains("switched to voice") || normalized.contains("switch to voice")
  }

  /**
   * Returns the next state plus the effects for the caller to run. The input state is only copied,
   * never changed. Unrecognized events leave the state as it is and log their type.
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
        state.copy(currentLanguage = event.confirmedLanguage)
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
      // The state is untouched; only a token refresh effect is emitted.
      VoiceUiEvent.TokenWillExpire -> VoiceReduceResult(state, listOf(VoiceUiEffect.RefreshToken))
      is VoiceUiEvent.ServerError -> reduceServerError(state, event)
      is VoiceUiEvent.AuthExpired -> VoiceReduceResult(
        nextState = state.copy(
          recoverableError = VoiceRecoverableError(
            message = "voice.error.authExpired",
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
            message = "voice.error.sessionRequestRejected",
            requestId = event.requestId,
            recovery = VoiceErrorRecovery.None
          )
        )
      )
      is VoiceUiEvent.SessionNotFound -> VoiceReduceResult(
        nextState = state.copy(
          recoverableError = VoiceRecoverableError(
            message = "voice.error.sessionNotFound",
            requestId = event.requestId,
            recovery = VoiceErrorRecovery.Retry
          )
        ),
        effects = listOf(VoiceUiEffect.RecreateSessionNewClientId("session_not_found"))
      )
      is VoiceUiEvent.SessionServerError -> VoiceReduceResult(
        state.copy(
          recoverableError = VoiceRecoverableError(
            message = "voice.error.sessionServerError",
            requestId = event.requestId,
            recovery = VoiceErrorRecovery.Retry
          )
        )
      )
      is VoiceUiEvent.RtcDisconnected -> VoiceReduceResult(
        state.copy(
          phase = if (state.phase != VoiceSessionPhase.Idle && state.phase != VoiceSessionPhase.Ended) {
            // Only an active session moves to Reconnecting. Idle and Ended keep their phase, but
            // the error is still recorded.
            VoiceSessionPhase.Reconnecting
          } else {
            state.phase
          },
          recoverableError = VoiceRecoverableError(
            message = "voice.error.rtcDisconnected",
            recovery = VoiceErrorRecovery.WaitRtcReconnect
          )
        )
      )
      is VoiceUiEvent.TokenRefreshFailed -> VoiceReduceResult(
        state.copy(
          recoverableError = VoiceRecoverableError(
            message = "voice.error.tokenRefreshFailed",
            requestId = event.requestId,
            recovery = VoiceErrorRecovery.Reconnect
          )
        ),
        effects = listOf(VoiceUiEffect.EndSession(reason = "token_refresh_failed", notifyServer = false))
      )
      // Returns to Idle, because the session cannot capture audio, and opens system settings so
      // the permission can be granted.
      VoiceUiEvent.MicrophonePermissionDenied -> VoiceReduceResult(
        state.copy(
          phase = VoiceSessionPhase.Idle,
          recoverableError = VoiceRecoverableError(
            message = "voice.error.microphonePermissionDenied",
            recovery = VoiceErrorRecovery.OpenSettings
          )
        ),
        effects = listOf(VoiceUiEffect.OpenSystemSettings)
      )
      // The phase stays as it is. Voice output is marked text-only, and the error records that a
      // text fallback is available.
      VoiceUiEvent.AudioOutputFailed -> VoiceReduceResult(
        state.copy(
          voiceStatus = "text_only",
          recoverableError = VoiceRecoverableError(
            message = "voice.error.audioOutputFailed",
            recovery = VoiceErrorRecovery.TextFallback,
            fallbackTextAvailable = true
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
      is VoiceUiEvent.SetMuted -> VoiceReduceResult(state.copy(micMuted = event.muted))
      is VoiceUiEvent.OpenTextAppendWindow -> VoiceReduceResult(
        upsertUserTurn(
          closeGreetingStreaming(
            state.copy(textAppendActive = true, textAppendTurnId = event.turnId, textAppendDraft = event.content),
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
      // Resets every field to its default except locale, which survives the clear.
      VoiceUiEvent.ClearSession -> VoiceReduceResult(VoiceUiState(locale = state.locale))
      is VoiceUiEvent.RemoteAudioState -> VoiceReduceResult(
        state.copy(remoteAgentAudioDecoding = event.decoding).let { nextState ->
          when {
            // Remote audio starting while Listening means the agent is audible, so the phase moves
            // to Speaking.
            nextState.phase == VoiceSessionPhase.Listening && event.decoding ->
              nextState.copy(phase = VoiceSessionPhase.Speaking)
            // Speaking drops back to Listening only when decoding goes from true to false. A false
            // event while not already decoding leaves the phase unchanged.
            nextState.phase == VoiceSessionPhase.Speaking && state.remoteAgentAudioDecoding && !event.decoding ->
              nextState.copy(phase = VoiceSessionPhase.Listening)
            else -> nextState
          }
        }
      )
      is VoiceUiEvent.LocalMicSpeaking -> VoiceReduceResult(
        state.copy(micSpeaking = event.speaking)
      )
      is VoiceUiEvent.PrefillGreeting -> reducePrefillGreeting(state, event)
      is VoiceUiEvent.Unknown -> VoiceReduceResult(state, listOf(VoiceUiEffect.LogIgnore(event.type)))
    }
  }

}
