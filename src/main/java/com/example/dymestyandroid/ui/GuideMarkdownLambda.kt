/*
 * Wraps guide text as a composable for a RichTextScope, rendering it through AiChatMarkdown after
 * enableGuideMarkdownBreaks, never in streaming mode.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import com.example.dymestyandroid.ui.ai.AiChatMarkdown
import com.halilibo.richtext.ui.RichTextScope

internal class GuideMarkdownLambda(
    private val text: String,
) {
    @Composable
    operator fun invoke(scope: RichTextScope) {
        scope.AiChatMarkdown(enableGuideMarkdownBreaks(text), isStreaming = false)
    }
}
