/*
 * Renders text through AiChatMarkdown inside a rich-text scope, with streaming always set to
 * false.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.halilibo.richtext.ui.RichTextScope

@Composable
internal fun RichTextScope.chatBubbleFocusMarkdown(text: String) {
    AiChatMarkdown(text, isStreaming = false)
}
