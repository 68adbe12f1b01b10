/*
 * Keeps the chat list pinned to the bottom only while bottom-following is on and no jump target is
 * set. It animates down, snaps to the true bottom, and snaps twice more after short delays while
 * the keyboard is showing.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.ui.components.common.VoiceHoldVisual
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

/** 若仍处于「贴底跟随」且无定位需求，保持列表仍在底部。 */
internal suspend fun assistantKeepBottomEffect(
    scrollToMessageId: Long?,
    messages: List<ChatMessage>,
    imeBottomPx: Int,
    keepBottomByInputFocus: MutableState<Boolean>,
    voiceHoldVisual: MutableState<VoiceHoldVisual>,
    listState: LazyListState
) {
    if (!keepBottomByInputFocus.value) return
    if (scrollToMessageId != null) return
    val index = when {
        // While sttLoading, the target is messages.size, the STT item after the last message; for
        // example, 3 messages give index 3.
        voiceHoldVisual.value.sttLoading -> messages.size
        messages.isEmpty() -> -1
        else -> messages.lastIndex
    }
    // An empty list with no STT item gives -1, so nothing scrolls.
    if (index < 0) return
    yield()
    // runCatching swallows each failure, so a failed animation still reaches the snap.
    runCatching { listState.animateScrollAssistantToBottom(index) }
    runCatching { listState.scrollAssistantToTrueBottom(index) }
    // 键盘可见时再延迟补滚两次
    if (imeBottomPx <= 0) return
    delay(48)
    runCatching { listState.scrollAssistantToTrueBottom(index) }
    delay(96)
    runCatching { listState.scrollAssistantToTrueBottom(index) }
}
