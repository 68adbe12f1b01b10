package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage

object VoiceUiReducer {

    /**
     * Returns null when the delta cannot go into the greeting bubble, so the caller can route it
     * elsewhere.
     */
    private fun tryAttachGreetingDelta(
        state: VoiceUiState,
        epoch: Int,
        text: String
    ): VoiceUiState? {
        // A suppressed continuation is swallowed, but the epoch counters still advance so later
        // events compare against the newest epoch. A negative epoch means unknown and leaves every
        // epoch unchanged.
        if (state.shouldSuppressContinuedGreeting && shouldDropSuppressedGreeting(state, text)) {
            return state.copy(
                greetingStreamingOpen = state.greetingStreamingOpen || state.phase == VoiceSessionPhase.Greeting,
                suppressUserActivePlaceholder = false,
                activeEpoch = if (epoch >= 0) maxOf(state.activeEpoch, epoch) else state.activeEpoch,
                currentAssistantEpoch = if (epoch >= 0) epoch else state.currentAssistantEpoch,
                maxEpoch = if (epoch >= 0) maxOf(state.maxEpoch, epoch) else state.maxEpoch
            )
        }
        if (!canClaimGreetingBubble(state, epoch, fromEnd = false)) return null
        val index = greetingBubbleIndex(state)
        if (index < 0) return null

        // The first delta with a known epoch claims the greeting for that epoch; later deltas
        // never overwrite it.
        val base = if (state.greetingEpoch == null && epoch >= 0) {
            state.copy(greetingEpoch = epoch)
        } else {
            state
        }
        val bubble = base.messages[index]
        // Deltas may be cumulative snapshots or fragments. Bubble "Hel" + "Hello" gives "Hello".
        // Bubble "Hello" + "ell" keeps "Hello". Bubble "Hello" + " there" gives "Hello there".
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

    /**
     * Finalises the greeting bubble with the transcript. Returns null when the bubble cannot be
     * claimed or the texts disagree.
     */
    private fun tryAttachGreetingEnd(
        state: VoiceUiState,
        epoch: Int,
        text: String
    ): VoiceUiState? {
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
        val greetingActive =
            state.phase == VoiceSessionPhase.Greeting ||
                state.phase == VoiceSessionPhase.Connecting ||
                state.phase == VoiceSessionPhase.WaitingReady
        // Outside the greeting phases an unclaimed bubble is only finalised when both texts agree.
        if (state.greetingEpoch == null && !greetingActive) {
            // Streamed "Hi" with transcript "Hi there" is accepted. "Bye" against "Hi" is rejected
            // and the bubble is left alone.
            if (canonical.isEmpty() || streamed.isEmpty()) return null
            if (streamed != canonical &&
                !canonical.startsWith(streamed) && !streamed.startsWith(canonical)
            ) {
                return null
            }
        }
        val next = state.messages.toMutableList()
        // An empty final transcript falls back to the streamed text rather than blanking the
        // bubble.
        val finalText = canonical.ifBlank { streamed }
        next[index] = next[index].copy(
            content = finalText,
            turnId = "turn_greeting",
            isPartial = false
        )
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

    /**
     * Tries three targets in order: the trailing agent bubble, then an agent bubble of this turn
     * after the last user message, then a new bubble. Greeting and schedule bubbles are never
     * overwritten.
     */
    private fun upsertTrailingAssistant(
        state: VoiceUiState,
        text: String,
        turnId: String?,
        isPartial: Boolean
    ): VoiceUiState {
        // Hidden handoff greetings are never shown, so the state is returned untouched.
        if (isHiddenVoiceSwitchHandoffGreeting(text)) {
            return state
        }
        val messages = state.messages.toMutableList()
        val last = messages.lastOrNull()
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
            // With no user message, indexOfLast gives -1, so the search covers the whole list.
            val searchFrom = (lastUserIdx + 1).coerceAtLeast(0)
            // Searched newest first, so the latest match wins. A blank turnId matches any eligible
            // agent bubble.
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
        // A finished bubble is only retagged when its turnId matches. A partial one is always
        // closed.
        if (!last.isPartial && (turnId == null || last.turnId != turnId)) return state
        val messages = state.messages.toMutableList()
        val idx = messages.lastIndex
        messages[idx] = last.copy(
            isPartial = false,
            turnId = turnId ?: last.turnId
        )
        return state.copy(messages = messages)
    }

    /**
     * Drops a trailing agent bubble only when it directly follows a user message. A lone bubble,
     * or one after another agent bubble, stays.
     */
    private fun removeTrailingIncompleteAssistant(state: VoiceUiState): VoiceUiState {
        val messages = state.messages.toMutableList()
        val last = messages.lastOrNull() ?: return state
        if (last.scheduleQuery != null || last.scheduleCreate != null) return state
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
        // A turnId with no matching bubble falls back to the latest non-schedule agent bubble.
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
            idx != null && canonical.isNotEmpty() -> {
                val existing = messages[idx]
                messages[idx] = existing.copy(
                    content = preferRicherTranscript(existing.content, canonical),
                    isPartial = false
                )
                state.copy(messages = messages)
            }
            // With no committed text, a partial or blank bubble is removed and a finished one is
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
            // No agent bubble exists, so the committed text is added through the normal upsert
            // path.
            canonical.isNotEmpty() -> upsertTrailingAssistant(
                state,
                text = canonical,
                turnId = turnId,
                isPartial = false
            )
            else -> state
        }
    }

    /**
     * Removes only a partial user bubble. At least one of turnId or utteranceId must be non-blank,
     * otherwise nothing matches.
     */
    private fun revokeCandidateUserTurn(
        state: VoiceUiState,
        turnId: String?,
        utteranceId: String?
    ): VoiceUiState {
        if (turnId.isNullOrBlank() && utteranceId.isNullOrBlank()) return state
        val messages = state.messages.toMutableList()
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
        // The same utterance resends its whole text, so incoming replaces rather than merges.
        if (!incomingUtteranceId.isNullOrBlank() && incomingUtteranceId == existingUtteranceId) {
            return incoming
        }
        val candidate = state.phase == VoiceSessionPhase.EndCandidate && existing.isNotBlank()
        // Outside EndCandidate, or with nothing accumulated, incoming is the full text.
        if (!candidate) return incoming
        if (overlapsTail) {
            // Keep the existing text when the incoming one is a whole trailing word group of it.
            if (existing.length > incoming.length && existing.endsWith(incoming)) {
                // Existing "call mom now" with incoming "now" gives 12 - 3 - 1 = 8, a space, so
                // existing is kept. Incoming "ow" lands on 'n' and replaces the text instead.
                val markerIdx = existing.length - incoming.length - 1
                if (markerIdx >= 0 && existing[markerIdx].isWhitespace()) {
                    return existing
                }
            }
            return incoming
        }
        return when {
            incoming.startsWith(existing) -> incoming
            incoming.contains(existing) -> incoming
            existing.startsWith(incoming) -> existing
            // last() and first() are safe here because existing is non-blank and incoming is
            // non-empty. "call" + "mom" gives "call mom".
            existing.last().isWhitespace() || incoming.first().isWhitespace() -> existing + incoming
            else -> "$existing $incoming"
        }
    }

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
     * Returns the trimmed text up to the first space: " hello world" gives "hello". Text without a
     * space is returned whole.
     */
    fun guessTextInputBase(content: String): String {
        val trimmed = content.trim()
        val firstAudioChar = trimmed.indexOfFirst { it == ' ' }
        return if (firstAudioChar > 0) trimmed.take(firstAudioChar) else trimmed
    }
}
