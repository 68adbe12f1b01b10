/*
 * Renders text through AiChatMarkdown inside a rich-text scope and passes the caller's streaming
 * flag on unchanged.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.halilibo.richtext.ui.RichTextScope

@Composable
internal fun RichTextScope.chatBubbleMarkdown(
    text: String,
    isStreaming: Boolean,
) {
    AiChatMarkdown(text, isStreaming = isStreaming)
}
