package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.ai.AiChatMarkdownTokens
import com.example.dymestyandroid.ui.assistant.AssistantChatFontSize
import com.example.dymestyandroid.ui.components.common.AssistantBubbleActionBar
import com.example.dymestyandroid.ui.components.common.AssistantTtsUiState
import com.example.dymestyandroid.ui.components.common.ThinkingWithDotsText
import com.example.dymestyandroid.ui.theme.AssistantBubbleBg
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextDark
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.UserBubbleBg
import com.halilibo.richtext.ui.CodeBlockStyle
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.string.RichTextStringStyle

// Lays out one chat message as a user bubble or an assistant bubble with optional rich text,
// typewriter animation, streaming indicator and action bar.
@Composable
fun ChatBubble(
    text: String,
    isUser: Boolean,
    animate: Boolean = false,
    isStreaming: Boolean = false,
    useMarkdown: Boolean = false,
    showActions: Boolean = false,
    ttsState: AssistantTtsUiState = AssistantTtsUiState.Idle,
    showSpeak: Boolean = true,
    onCopy: () -> Unit = {},
    onSpeak: () -> Unit = {},
    onRegenerate: () -> Unit = {},
    onAnimated: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    belowBubble: @Composable () -> Unit = {},
    bodySp: Float = AssistantChatFontSize.bodySp(2),
    bodyLineHeightSp: Float = AssistantChatFontSize.bodyLineHeightSp(2),
) {
    val meBg = UserBubbleBg
    val meTxt = TextPrimary
    val aiBubbleBg = AssistantBubbleBg
    val aiTxt = TextDark
    val bodyFontSize = bodySp.sp
    val bodyLineHeight = bodyLineHeightSp.sp
    // The style is rebuilt only when bodySp changes. Every other value used inside is a theme
    // constant or token, so no other key is needed.
    val mdStyle = remember(bodySp) {
        val codeShape = RoundedCornerShape(AiChatMarkdownTokens.CodeCornerRadius)
        // Paragraph spacing scales with the body font size.
        val paragraphSpacing = (bodySp / 16f * 6f).sp
        // For example, bodySp 16 gives 6sp of paragraph spacing, and bodySp 20 gives 7.5sp.
        RichTextStyle(
            paragraphSpacing = paragraphSpacing,
            headingStyle = { level, _ ->
                TextStyle(
                    color = PrimaryBlue,
                    fontSize = AssistantChatFontSize.headingSp(level, bodySp).sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = AssistantChatFontSize.headingLineHeightSp(level, bodySp).sp,
                )
            },
            codeBlockStyle = CodeBlockStyle(
                modifier = Modifier
                    .clip(codeShape)
                    .background(Color.White),
            ),
            stringStyle = RichTextStringStyle(
                boldStyle = SpanStyle(color = TextPrimary, fontWeight = FontWeight.SemiBold),
                italicStyle = SpanStyle(color = TextPrimary, fontStyle = FontStyle.Italic),
                codeStyle = SpanStyle(color = TextPrimary, fontFamily = FontFamily.Monospace),
            ),
        )
    }
    val bubbleShape = RoundedCornerShape(16.dp, 16.dp, 16.dp, 16.dp)
    if (isUser) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // User bubbles take at most 78% of the available width, aligned to the end.
            val maxW = maxWidth * 0.78f
            Column(
                modifier = Modifier
                    .widthIn(max = maxW)
                    .align(Alignment.CenterEnd),
                horizontalAlignment = Alignment.Start,
            ) {
                // Here the caller's modifier goes on the bubble itself, not on the full-width row,
                // so it cannot widen the bubble past the 78% limit.
                Surface(
                    modifier = modifier,
                    shape = bubbleShape,
                    color = meBg,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                ) {
                    SelectionContainer {
                        // Messages longer than 180 characters pass 4 instead of 15. A message of
                        // exactly 180 characters still gets 15.
                        TypewriterText(
                            text,
                            meTxt,
                            bodyFontSize,
                            bodyLineHeight,
                            if (text.length > 180) 4L else 15L,
                            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            animate,
                            onAnimated,
                        )
                    }
                }
                // This content lies outside the bubble surface but inside the width-limited
                // column, so it shares the 78% cap and stays start-aligned under the bubble.
                belowBubble()
            }
        }
    } else {
        val assistantContentPadV = 6.dp
        val assistantActionsPadBottom = 6.dp
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            // The caller's modifier comes before fillMaxWidth, so any width limit it sets still
            // holds.
            Surface(
                modifier = modifier.fillMaxWidth(),
                shape = bubbleShape,
                color = aiBubbleBg,
                tonalElevation = 0.dp,
                shadowElevation = 1.dp,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // contentModifier is applied inside the 6dp start and top padding, so it wraps
                    // both the icon and the text but not the action bar.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 6.dp, top = 6.dp)
                            .then(contentModifier),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.icon_message_star),
                            contentDescription = "AI",
                            modifier = Modifier
                                .size(14.dp)
                                .align(Alignment.TopStart),
                        )
                        if (useMarkdown) {
                            // A start inset of 20dp clears the 14dp icon, which sits at the box's
                            // top-start, and leaves a 6dp gap before the text.
                            val textModifier = Modifier.padding(
                                start = 20.dp,
                                top = assistantContentPadV,
                                end = 14.dp,
                                bottom = assistantContentPadV,
                            )
                            // If the text is blank and streaming has not started or has ended,
                            // nothing is drawn but the icon, and onAnimated is never called.
                            if (text.isBlank() && isStreaming) {
                                ThinkingWithDotsText(
                                    modifier = textModifier,
                                    color = aiTxt,
                                    fontSize = bodyFontSize,
                                    animated = true,
                                )
                            } else if (text.isNotBlank()) {
                                val body: @Composable () -> Unit = {
                                    if (isStreaming) {
                                        // While streaming, the reply is shown as plain text
                                        // without markdown parsing, and the animation is turned
                                        // off. Markdown is rendered only once streaming is false,
                                        // so half-received markup is never parsed.
                                        TypewriterText(
                                            text,
                                            aiTxt,
                                            bodyFontSize,
                                            bodyLineHeight,
                                            15L,
                                            Modifier,
                                            false,
                                            null,
                                        )
                                    } else {
                                        MarkdownBodyStatic(
                                            text = text,
                                            baseColor = aiTxt,
                                            fontSize = bodyFontSize,
                                            lineHeight = bodyLineHeight,
                                            style = mdStyle,
                                        )
                                    }
                                }
                                Box(modifier = textModifier) {
                                    // Text is only selectable once streaming has finished.
                                    if (isStreaming) {
                                        body()
                                    } else {
                                        SelectionContainer {
                                            body()
                                        }
                                    }
                                }
                                // This effect stands in for the typewriter completion callback on
                                // the markdown path, which never animates. It runs after
                                // composition and again whenever the text or the streaming flag
                                // changes, so during streaming it fires once per new chunk and
                                // once more when streaming ends.
                                LaunchedEffect(text, isStreaming) {
                                    onAnimated?.invoke()
                                }
                            }
                        } else {
                            // The non-markdown assistant path uses the caller's animate flag and
                            // onAnimated, so the callback timing is left to TypewriterText, as it
                            // is for user bubbles.
                            TypewriterText(
                                text,
                                aiTxt,
                                bodyFontSize,
                                bodyLineHeight,
                                if (text.length > 180) 4L else 15L,
                                Modifier.padding(
                                    start = 20.dp,
                                    top = assistantContentPadV,
                                    end = 14.dp,
                                    bottom = assistantContentPadV,
                                ),
                                animate,
                                onAnimated,
                            )
                        }
                    }
                    // The action bar sits inside the bubble, below the content, whether or not
                    // markdown is used.
                    if (showActions) {
                        Column(
                            modifier = Modifier
                                .padding(start = 20.dp, end = 14.dp, bottom = assistantActionsPadBottom),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            AssistantBubbleActionBar(
                                onCopy = onCopy,
                                onRegenerate = onRegenerate,
                                onSpeak = onSpeak,
                                ttsState = ttsState,
                                showSpeak = showSpeak,
                                copyIconSize = 25.dp,
                                copyButtonSize = 32.dp,
                                regenerateIconSize = 25.dp,
                                regenerateButtonSize = 32.dp,
                                speakIconSize = 25.dp,
                                speakProgressSize = 25.dp,
                                speakButtonSize = 32.dp,
                                spacing = 6.dp,
                            )
                        }
                    }
                }
            }
            // In the assistant layout, this content spans the full width below the bubble and its
            // shadow.
            belowBubble()
        }
    }
}
