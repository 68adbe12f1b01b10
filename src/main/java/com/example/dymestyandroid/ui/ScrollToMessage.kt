/*
 * Scrolls the chat list to a requested message, then clears the request after a pause.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyListState
import com.example.dymestyandroid.ui.viewmodel.AssistantChatViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

internal suspend fun scrollToMessage(
    scrollToMessageId: Long?,
    messages: List<ChatMessage>,
    chatVm: AssistantChatViewModel,
    listState: LazyListState
) {
    val mid = scrollToMessageId ?: return
    val idx = messages.indexOfFirst { it.messageId == mid }
    // A null or missing id returns early without consuming, leaving the request pending.
    if (idx < 0) return
    yield()
    // Scroll failures are swallowed, so the wait and consume still run.
    runCatching { listState.scrollToItem(idx) }
    delay(2200)
    chatVm.consumeScrollToMessage()
}
