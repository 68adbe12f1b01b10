/*
 * Snaps the list to its true bottom once when no jump target is given, aiming at the STT item past
 * the last message while sttLoading.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import kotlinx.coroutines.yield

/** 未指定定位时，滚到列表最底部（含可选 STT 占位项）。 */
internal suspend fun assistantScrollToBottomEffect(
    scrollToMessageId: Long?,
    messages: List<ChatMessage>,
    voiceHoldVisual: MutableState<VoiceHoldVisual>,
    listState: LazyListState
) {
    if (scrollToMessageId != null) return
    val index = if (voiceHoldVisual.value.sttLoading) {
        messages.size
    } else {
        messages.lastIndex
    }
    // With no messages and no STT item, lastIndex is -1, so nothing scrolls; scroll failures are
    // ignored.
    if (index < 0) return
    yield()
    runCatching {
        listState.scrollAssistantToTrueBottom(index)
    }
}
