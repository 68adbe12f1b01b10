/*
 * Renders a markdown string as rich text. A base text style is provided first. Inside it, a
 * full-width RichText container with the given RichTextStyle hosts AiChatMarkdown, which receives
 * the source and the streaming flag unchanged.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.example.dymestyandroid.ui.theme.textPrimary
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText

@Composable
internal fun MarkdownTextStyleContent(richStyle: RichTextStyle, markdownSource: String, isStreaming: Boolean){
    // ProvideTextStyle sets the ambient text style for everything composed in this block, so the
    // RichText below inherits this colour, size and line height as its default.
    ProvideTextStyle(value = TextStyle(color = textPrimary, fontSize = 16.sp, lineHeight = 22.sp)) {
        RichText(modifier = Modifier.fillMaxWidth(), style = richStyle) {
            AiChatMarkdown(markdownSource, isStreaming)
        }
    }
}
