/*
 * Builds the bubbles to prepend by passing the rows held in the shared Ref, read at call time, and
 * the existing messages to buildIncrementalOlderBubbles.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.MessageList
import com.example.dymestyandroid.ui.ChatBubbleUi
import kotlin.jvm.internal.Ref

private fun AssistantChatViewModel.prependedOlderBubbles(
    loadedRows: Ref.ObjectRef<List<MessageList>>,
    existingMessages: List<ChatBubbleUi>,
): List<ChatBubbleUi> {
    return buildIncrementalOlderBubbles(loadedRows.element, existingMessages)
}
