package com.example.dymestyandroid.ai.realtime

import com.example.dymestyandroid.ai.AIConvMessage

class VoiceUiReducer {

        /**
         * Finds the USER bubble this transcript belongs to, trying rules in order: turnId, then
         * the last text input in append mode, then utteranceId, then the tail bubble. A later rule
         * runs only when every earlier one found nothing. Two guards can then reject the match,
         * and with no match a new bubble is appended.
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
                // Empty text never changes state. A blank but non-empty string still goes through.
                if (text.isEmpty()) return state
                val list = state.messages.toMutableList()
                var idx: Int? = indexOfUserTurn(list, turnId)
                // appendMode：回落到最近一次文本输入的 turnId，再按其内容匹配
                if (idx == null && appendMode) {
                        idx = indexOfUserTurn(list, state.lastTextInputTurnId)
                        if (idx == null) {
                                val found = list.indexOfLast {
                                        it.role == AIConvMessage.Role.USER &&
                                                it.content == state.lastTextInputContent
                                }
                                // The content fallback is skipped when the recorded text input is
                                // blank, so an empty bubble is never matched by content.
                                idx = if (found < 0 || state.lastTextInputContent.isNullOrBlank()) null else found
                        }
                }
                if (idx == null && !appendMode) {
                        idx = indexOfUserUtterance(list, utteranceId)
                }
                // While a wait phrase is active, the tail USER bubble absorbs the transcript
                // whatever its ids. The utterance guard below is also skipped in that case.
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
                // An AGENT reply after the match means the user started a new turn, so a fresh
                // bubble is created. The only exception is an open text-append window.
                if (idx != null && !appendMode && !state.textAppendWindowOpen && hasAgentAfter(list, idx)) {
                        idx = null
                }
                // 已 final 的气泡属于另一条 utterance 时不再并入
                if (idx != null && !appendMode && !state.waitPhraseActive) {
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
                        // Out-of-order delivery: a lower revision than the stored one is dropped.
                        // A missing revision on either side always passes.
                        if (revision != null &&
                                existing.revision != null &&
                                revision < existing.revision
                        ) {
                                return state
                        }
                        val merged = mergeUserTranscript(
                                state,
                                existing.content,
                                text,
                                isFinal,
                                appendMode,
                                existing.utteranceId,
                                utteranceId,
                        )
                        // Only null inherits the existing turnId. A blank string is kept as given.
                        if (turnId == null) {
                                resolvedTurnId = existing.turnId
                        }
                        // Missing revision or utteranceId keeps the stored value. isPartial always
                        // follows the latest event.
                        list[idx] = existing.copy(
                                content = merged,
                                turnId = resolvedTurnId,
                                revision = revision ?: existing.revision,
                                utteranceId = utteranceId ?: existing.utteranceId,
                                isPartial = !isFinal,
                        )
                        val openedState = state.copy(messages = list)
                        // Keeps the text-append window pointing at the bubble's current turnId
                        // after a merge renamed it.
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
                // userTurnPending is cleared only when a new bubble is added, not when an existing
                // one is merged.
                return state.copy(messages = list, userTurnPending = false)
        }

        /**
         * Replaces text on the matching USER bubble, or on the last USER bubble when turnId is
         * blank. The result is marked final.
         */
        private fun replaceUserBubbleText(
                state: VoiceUiState,
                text: String,
                turnId: String?,
        ): VoiceUiState {
                val list = state.messages.toMutableList()
                val found = if (!turnId.isNullOrBlank()) {
                        list.indexOfLast { it.role == AIConvMessage.Role.USER && it.turnId == turnId }
                } else {
                        list.indexOfLast { it.role == AIConvMessage.Role.USER }
                }
                // No USER bubble means nothing to replace, and the same state is returned.
                if (found < 0) return state
                // 已有 AGENT 回复跟在后面时不再改写
                if ((found + 1 until list.size).any { list[it].role == AIConvMessage.Role.AGENT }) {
                        return state
                }
                list[found] = list[found].copy(content = text, isPartial = false)
                return state.copy(messages = list)
        }

        /**
         * Puts greeting text into an empty greeting bubble, or creates one. Text that is blank, a
         * hidden handoff greeting or suppressed is ignored.
         */
        private fun reducePrefillGreeting(
                state: VoiceUiState,
                event: VoiceUiEvent.PrefillGreeting,
        ): VoiceReduceResult {
                val text = event.text.trim()
                if (text.isEmpty() || isHiddenVoiceSwitchHandoffGreeting(text)) {
                        return VoiceReduceResult(state)
                }
                if (state.shouldSuppressContinuedGreeting) {
                        return VoiceReduceResult(state)
                }
                // Matches the greeting turnId in any role, unlike greetingBubbleIndex, which
                // requires AGENT.
                val idx = state.messages.indexOfLast { it.turnId == "turn_greeting" }
                if (idx >= 0) {
                        // 已有内容的问候气泡不覆盖
                        if (!state.messages[idx].content.isBlank()) {
                                return VoiceReduceResult(state)
                        }
                        val list = state.messages.toMutableList()
                        list[idx] = list[idx].copy(content = text)
                        return VoiceReduceResult(state.copy(messages = list, greetingText = text))
                }
                // A pending greeting with no bubble in the list is left alone rather than
                // recreated.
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
                // A fresh greeting bubble resets epoch binding and claim state, so a later epoch
                // can bind to it.
                return VoiceReduceResult(
                        state.copy(
                                messages = list,
                                greetingBubblePending = true,
                                greetingStreamingOpen = true,
                                greetingFinalized = false,
                                greetingEpoch = null,
                                greetingBubbleClaimed = false,
                                greetingText = text,
                                greetingTurnId = "turn_greeting",
                        ),
                )
        }

        /**
         * When the greeting is suppressed, the streaming flags still open but no bubble is added
         * or bound.
         */
        private fun openGreetingStreaming(state: VoiceUiState, epoch: Int?): VoiceUiState {
                if (state.shouldSuppressContinuedGreeting) {
                        return state.copy(greetingStreamingOpen = true, greetingFinalized = false)
                }
                val opened = state.copy(greetingStreamingOpen = true, greetingFinalized = false)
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
                // Binding happens after the bubble exists, so bindGreetingEpoch sees it and marks
                // it pending.
                if (epoch != null) {
                        return bindGreetingEpoch(withBubble, epoch)
                }
                return withBubble
        }

        private fun closeGreetingStreaming(state: VoiceUiState, reason: String): VoiceUiState {
                // Already closed: the same instance is returned unchanged.
                if (!state.greetingStreamingOpen && !state.greetingBubblePending) {
                        return state
                }
                return state.copy(greetingBubblePending = false, greetingStreamingOpen = false)
        }

        /**
         * Binds the greeting to the first epoch that arrives and advances the epoch counters.
         */
        private fun bindGreetingEpoch(state: VoiceUiState, epoch: Int): VoiceUiState {
                val hasGreeting = state.greetingBubblePending ||
                        state.greetingStreamingOpen ||
                        state.messages.any { it.turnId == "turn_greeting" }
                // No greeting and no prior epoch means there is nothing to bind.
                if (!hasGreeting && state.greetingEpoch == null) {
                        return state
                }
                if (state.greetingFinalized && state.greetingEpoch != null && state.greetingEpoch != epoch) {
                        return state
                }
                val boundEpoch = state.greetingEpoch ?: epoch
                // 已绑定到其他 epoch 时不再改绑
                if (state.greetingEpoch != null && state.greetingEpoch != epoch) {
                        return state
                }
                val pending = state.greetingBubblePending || hasGreeting
                // activeEpoch and maxEpoch only grow, while currentEpoch follows the event.
                // Example: activeEpoch 3, maxEpoch 5, epoch 4 gives activeEpoch 4, maxEpoch 5,
                // currentEpoch 4.
                return state.copy(
                        greetingBubblePending = pending,
                        greetingStreamingOpen = true,
                        greetingEpoch = boundEpoch,
                        activeEpoch = maxOf(state.activeEpoch, epoch),
                        currentEpoch = epoch,
                        maxEpoch = maxOf(state.maxEpoch, epoch),
                )
        }

        /**
         * Decides whether an event for this epoch may write into the greeting bubble. fromEnd
         * marks an end-of-stream event. The checks run from most to least specific state.
         */
        private fun canClaimGreetingBubble(state: VoiceUiState, epoch: Int, fromEnd: Boolean): Boolean {
                val hasGreetingBubble = state.messages.any { it.turnId == "turn_greeting" }
                if (!hasGreetingBubble && !state.greetingBubblePending && !state.greetingStreamingOpen) {
                        return false
                }
                // epoch < 0 表示未携带 epoch，不做比对
                if (state.greetingFinalized && state.greetingEpoch != null) {
                        return epoch < 0 || epoch == state.greetingEpoch
                }
                if (state.greetingEpoch != null) {
                        // A bound but closed stream accepts only end events.
                        if (!state.greetingStreamingOpen && !fromEnd) {
                                return false
                        }
                        return epoch < 0 || epoch == state.greetingEpoch
                }
                if (state.greetingStreamingOpen) {
                        return true
                }
                if (state.phase != VoiceSessionPhase.Greeting &&
                        state.phase != VoiceSessionPhase.Connecting &&
                        state.phase != VoiceSessionPhase.WaitingReady
                ) {
                        // Outside the startup phases, only an end event may claim, and only before
                        // the greeting is finalized.
                        return fromEnd && !state.greetingFinalized
                }
                return true
        }

        private fun greetingBubbleIndex(state: VoiceUiState): Int =
                state.messages.indexOfLast {
                        it.role == AIConvMessage.Role.AGENT && it.turnId == "turn_greeting"
                }

        /**
         * An open or pending greeting stream always drops suppressed text. Otherwise it is dropped
         * only during startup phases before finalization.
         */
        private fun shouldDropSuppressedGreeting(state: VoiceUiState, text: String): Boolean {
                if (isHiddenVoiceSwitchHandoffGreeting(text)) {
                        return true
                }
                if (!state.greetingStreamingOpen && !state.greetingBubblePending) {
                        return !state.greetingFinalized && (
                                state.phase == VoiceSessionPhase.Greeting ||
                                        state.phase == VoiceSessionPhase.Connecting ||
                                        state.phase == VoiceSessionPhase.WaitingReady
                                )
                }
                return true
        }
}
