/*
 * Builds the markdown styling for an assistant chat bubble and passes it, along with the bubble's
 * text, state flags, suggestions and callbacks, to AssistantChatBubbleLambda3 inside a full-width
 * BoxWithConstraints. The RichTextStyle is wrapped in remember with no keys, so it is built once
 * and then reused on every recomposition of the bubble.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.ai.AiChatMarkdownTokens
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.theme.textPrimary
import com.halilibo.richtext.ui.CodeBlockStyle
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.string.RichTextStringStyle

/**
 * The translucent white fill is drawn behind fenced code blocks after the modifier clips them to
 * the rounded code corner radius.
 */
private val AiChatGlassCodeBackground = Color.White.copy(alpha = 0.35f)

@Composable
private fun AssistantChatBubble(
    markdownSource: String,
    isStreaming: Boolean,
    showActions: Boolean,
    selectionClearKey: Int = 0,
    onClearTextSelection: () -> Unit = {},
    suggestions: List<String> = emptyList(),
    onSuggestionClick: (String) -> Unit = {},
    onCopy: () -> Unit,
    onRegenerate: () -> Unit,
) {
    /** Heading sizes and line heights for h1 and h2; every deeper level uses the h3 values. */
    val headingTextStyle = remember {
        // Any level other than 1 or 2 falls to 16.sp, including 0 or negative values, so an h6
        // renders the same size as an h3.
        fun headingFont(level: Int) = when (level) {
            1 -> 18.sp
            2 -> 17.sp
            else -> 16.sp
        }
        // Each line height is the font size plus 8.sp, for example 18/26 for h1 and 16/24 for h3
        // and deeper.
        fun headingLineHeight(level: Int) = when (level) {
            1 -> 26.sp
            2 -> 25.sp
            else -> 24.sp
        }
        // Headings and bold spans both use FontWeight.Normal, so headings are set apart by
        // primaryBlue and size, and bold spans only get textPrimary coloring.
        RichTextStyle(
            paragraphSpacing = 8.sp,
            headingStyle = { level, _ ->
                TextStyle(
                    color = primaryBlue,
                    fontSize = headingFont(level),
                    fontWeight = FontWeight.Normal,
                    lineHeight = headingLineHeight(level),
                )
            },
            codeBlockStyle = CodeBlockStyle(
                modifier = Modifier
                    .clip(RoundedCornerShape(AiChatMarkdownTokens.codeCornerRadius))
                    .background(AiChatGlassCodeBackground),
            ),
            stringStyle = RichTextStringStyle(
                boldStyle = SpanStyle(color = textPrimary, fontWeight = FontWeight.Normal),
                italicStyle = SpanStyle(color = textPrimary, fontStyle = FontStyle.Italic),
                codeStyle = SpanStyle(
                    color = textPrimary,
                    fontFamily = FontFamily.Monospace,
                ),
            ),
        )
    }
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // The arguments are positional and not in this function's parameter order. The
        // BoxWithConstraints scope is passed as this, which exposes the measured width
        // constraints.
        AssistantChatBubbleLambda3(suggestions, isStreaming, showActions, selectionClearKey, onClearTextSelection, markdownSource, headingTextStyle, onCopy, onRegenerate, onSuggestionClick, this)
    }
}
