/*
 * Scrolls the chat list to its bottom row, but only when input focus asks for it and no specific
 * message is targeted. It first animates there and then snaps to the true bottom. When the
 * keyboard inset is nonzero, it snaps twice more after short delays.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

internal suspend fun keepChatAtBottom(
    scrollToMessageId: Long?,
    messages: List<ChatMessage>,
    imeBottomPx: Int,
    keepBottomByInputFocus: MutableState<Boolean>,
    voiceHoldVisual: MutableState<VoiceHoldVisual>,
    listState: LazyListState,
) {
    if (!keepBottomByInputFocus.value) return
    if (scrollToMessageId != null) return
    val voiceHoldVisualNow = voiceHoldVisual.value
    // While speech-to-text is loading, a placeholder row sits after the last message
    val bottomIdx = if (voiceHoldVisualNow.sttLoading) messages.size else messages.lastIndex
    // With zero messages and no loading the target is -1, so the function stops; with three
    // messages while loading it is 3.
    if (bottomIdx < 0) return
    yield()
    // Each scroll is wrapped in runCatching, so one failed scroll doesn't skip the later ones.
    runCatching { listState.animateScrollAssistantToBottom(bottomIdx) }
    runCatching { listState.scrollAssistantToTrueBottom(bottomIdx) }
    if (imeBottomPx <= 0) return
    // Re-align after the keyboard inset settles
    delay(48)
    runCatching { listState.scrollAssistantToTrueBottom(bottomIdx) }
    delay(96)
    runCatching { listState.scrollAssistantToTrueBottom(bottomIdx) }
}
