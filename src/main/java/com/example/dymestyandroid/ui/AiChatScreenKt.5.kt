/*
 * Wraps assistant markdown in a full-width RichText container, handing the caller's style to the
 * container and the text to AiChatMarkdown.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText

// Rich-text markdown body of an assistant chat bubble, stretched to the bubble's full width.
@Composable
private fun AssistantChatMarkdownContent(
    style: RichTextStyle,
    markdown: String,
    prefersCodeBlocks: Boolean,
) {
    // The style set here applies to the content drawn inside this block, so the markdown call must
    // stay inside the lambda.
    RichText(
        modifier = Modifier.fillMaxWidth(),
        style = style,
    ) {
        // Both arguments are passed through unchanged.
        AiChatMarkdown(
            markdown = markdown,
            prefersCodeBlocks = prefersCodeBlocks,
        )
    }
}
