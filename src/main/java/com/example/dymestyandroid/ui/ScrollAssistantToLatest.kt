/*
 * Scrolls the assistant chat list to its newest entry, unless a specific message id is targeted.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual

import kotlinx.coroutines.yield

internal suspend fun scrollAssistantToLatest(
    scrollToMessageId: Long?,
    messages: List<ChatMessage>,
    voiceHoldVisual: MutableState<VoiceHoldVisual>,
    listState: LazyListState,
) {
    if (scrollToMessageId != null) return
    // While sttLoading, the target is one past the last message, for example index 3 for three
    // messages instead of 2.
    val lastIdx = if (voiceHoldVisual.value.sttLoading) messages.size else messages.lastIndex
    // An empty list with no loading gives -1, so nothing scrolls.
    if (lastIdx < 0) return
    // Yields first so pending work can run before the scroll.
    yield()
    // Any failure from the scroll is swallowed.
    runCatching { listState.scrollAssistantToTrueBottom(lastIdx) }
}
