package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage

internal object VoiceUiReducer {

  private fun reduceTranscript(state: VoiceUiState, event: VoiceUiEvent.Transcript): VoiceReduceResult {
    if (event.text.isBlank()) return VoiceReduceResult(state)
    val effects = mutableListOf<VoiceUiEffect>()

    // This is true only for an append event whose non-null turnId already has a user row on the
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

    val resolvedTurnId = resolveTranscriptTurnId(
      reattached,
      rawTurnId = event.turnId,
      text = event.text,
      appendMode = amendSameUserTurn,
      source = event.source
    )
    var resolved = resolveTranscriptTurnIdState(reattached, event, amendSameUserTurn, resolvedTurnId)
    // A null resolved id keeps the earlier candidate turn.
    if (resolvedTurnId != null) {
      resolved = resolved.copy(candidateUserTurnId = resolvedTurnId)
    }
    val updated = upsertUserTurn(
      if (event.utteranceId != null) resolved.copy(candidateUtteranceId = event.utteranceId) else resolved,
      text = event.text,
      turnId = resolvedTurnId,
      revision = event.revision,
      utteranceId = event.utteranceId,
      event.final,
      appendMode = amendSameUserTurn
    )
    val next = if (event.final) {
      val cleared = updated.copy(partialTranscriptText = "")
      // Candidate ids are cleared only if they still point at this turn. A null resolved id also
      // clears a null candidate's utterance id.
      var finalState = if (cleared.candidateUserTurnId == resolvedTurnId) {
        cleared.copy(candidateUserTurnId = null, candidateUtteranceId = null)
      } else {
        cleared
      }
      if (amendSameUserTurn) {
        finalState = closeTextAppendWindow(finalState, "append_final")
      } else if (!event.source.equals("text", ignoreCase = true)) {
        finalState = closeTextAppendWindow(finalState, "user_final_new_utterance")
      }
      effects.add(
        VoiceUiEffect.StartReplyWatch(
          userText = event.text,
          fromFinalTranscript = true
        )
      )
      finalState
    } else {
      updated.copy(
        partialTranscriptText = event.text,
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
    val bound = if (appendMode && state.textAppendWindowOpen && event.turnId != null) {
      bindTextInputTurnId(state, event.turnId)
    } else {
      state
    }
    return bound.copy(activeTurnId = resolvedTurnId ?: bound.activeTurnId)
  }

  private fun reduceAssistantDelta(state: VoiceUiState, event: VoiceUiEvent.AssistantDelta): VoiceReduceResult {
    // Whitespace-only deltas are still appended. Only a truly empty delta is ignored.
    if (event.text.isEmpty()) return VoiceReduceResult(state)
    // A negative epoch skips the staleness check, so unversioned deltas are always accepted.
    // Otherwise an epoch below maxEpoch is dropped: with maxEpoch 3, a delta at epoch 2 changes
    // nothing.
    if (event.epoch >= 0 && event.epoch < state.maxEpoch) {
      return VoiceReduceResult(state)
    }
    val effects = mutableListOf<VoiceUiEffect>(VoiceUiEffect.MarkReplyProgress())
    val cleared = state.copy(pendingAssistantTurnId = null)
    // A greeting delta returns early, before the epoch and text bookkeeping below. The interrupt
    // mute is lifted only when suppression is not Hard.
    tryAttachGreetingDelta(cleared, event.epoch, event.text)?.let { greetingState ->
      var attached = greetingState
      if (
        attached.agentPlaybackSuppressed != AgentPlaybackSuppression.Hard &&
        state.isAgentAudioMutedByInterrupt
      ) {
        attached = attached.copy(isAgentAudioMutedByInterrupt = false)
        effects.add(VoiceUiEffect.MuteAgent(false))
      }
      return VoiceReduceResult(attached, effects)
    }

    val turnId =
      event.turnId ?: cleared.currentAssistantTurnId?.takeIf { it != "turn_greeting" }
    // A new epoch restarts the text instead of concatenating. If epoch 2 holds "Hel", a delta "lo"
    // at epoch 2 gives "Hello", but at epoch 3 it gives "lo".
    val appended = if (event.epoch != cleared.currentAssistantEpoch) {
      event.text
    } else {
      cleared.currentAssistantText + event.text
    }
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
    val withAssistant = upsertTrailingAssistant(next, appended, turnId, isPartial = true)
    return VoiceReduceResult(withAssistant, effects)
  }

  private fun reduceAssistantEnd(state: VoiceUiState, event: VoiceUiEvent.AssistantEnd): VoiceReduceResult {
    if (event.epoch >= 0 && event.epoch < state.maxEpoch) {
      return VoiceReduceResult(state)
    }
    val effects = mutableListOf<VoiceUiEffect>(VoiceUiEffect.MarkReplyProgress())
    val text = event.text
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
    // The greeting end still commits the epoch and text fields set above, but skips the trailing
    // assistant row.
    tryAttachGreetingEnd(next, event.epoch, text)?.let { greetingState ->
      return VoiceReduceResult(greetingState, effects)
    }
    val finished = if (text.isNotBlank()) {
      upsertTrailingAssistant(next, text, next.currentAssistantTurnId, isPartial = false)
    } else {
      // An empty end must not leave a partial assistant bubble behind.
      finalizeTrailingAssistantPartial(next, next.currentAssistantTurnId)
    }
    return VoiceReduceResult(finished, effects)
  }

  internal fun preferRicherTranscript(accumulated: String, incoming: String): String {
    val current = accumulated.trim()
    val newText = incoming.trim()
    // Blank incoming text never replaces what was accumulated.
    if (newText.isEmpty()) return accumulated
    if (current.isEmpty()) return incoming
    val currentKey = VoiceTranscriptAppendMerge.compactForCompare(current)
    val newKey = VoiceTranscriptAppendMerge.compactForCompare(newText)
    // Texts are compared on their compacted form, and the untrimmed argument is returned. "hello"
    // followed by "hello world" yields the incoming text. When the keys are equal, the longer
    // trimmed text wins. When neither key is a prefix of the other, the longer key wins, and a tie
    // keeps the accumulated text.
    return when {
      currentKey == newKey -> if (current.length < newText.length) incoming else accumulated
      newKey.startsWith(currentKey) -> incoming
      currentKey.startsWith(newKey) -> accumulated
      currentKey.length >= newKey.length -> accumulated
      else -> incoming
    }
  }

  private fun reduceAssistantAudioEnd(
    state: VoiceUiState,
    event: VoiceUiEvent.AssistantAudioEnd
  ): VoiceReduceResult {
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
    // fullyPlayed takes precedence. A drained event that was not fully played leaves state
    // unchanged.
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
    var next = if (!state.inputClosed) state.copy(inputClosed = true) else state
    // An Ended session is never moved back to Ending.
    if (next.phase != VoiceSessionPhase.Ending && next.phase != VoiceSessionPhase.Ended) {
      next = next.copy(phase = VoiceSessionPhase.Ending)
    }
    val effects = mutableListOf<VoiceUiEffect>(VoiceUiEffect.BindPlaybackCompletion(completion))
    if (!state.inputClosed) {
      // Inserting at index 0 makes CloseSessionInput run before BindPlaybackCompletion. It is
      // added only on the first close, so repeated events do not close input twice.
      effects.add(0, VoiceUiEffect.CloseSessionInput)
    }
    return VoiceReduceResult(next, effects)
  }

  private fun reduceAssistantStart(state: VoiceUiState, event: VoiceUiEvent.AssistantStart): VoiceReduceResult {
    val effects = mutableListOf<VoiceUiEffect>()
    // Zero or negative sample rates produce no rate update.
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
      return VoiceReduceResult(state.copy(waitingForAssistantAudioEnd = true), effects)
    }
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
    // If no negotiated version is available, the previous version is kept.
    val negotiated = event.audioPolicyVersion?.let(VoiceAudioPolicy::normalizeNegotiatedVersion)
    VoiceRtcDiag.d(
      "VoiceUiReducer",
      "voice_session_ready audioPolicyVersion=${event.audioPolicyVersion} applied=${event.audioPolicyApplied} negotiated=$negotiated"
    )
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
    // Missing ids in the event fall back to the stored candidates.
    val resolvedTurnId = event.turnId ?: state.candidateUserTurnId
    val resolvedUtterance = event.utteranceId ?: state.candidateUtteranceId
    val next = state.copy(
      phase = VoiceSessionPhase.InterruptCandidate,
      candidateUserTurnId = resolvedTurnId,
      candidateUtteranceId = resolvedUtterance
    )
    return VoiceReduceResult(next)
  }

}
