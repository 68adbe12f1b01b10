package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.ai.AiChatMarkdownTokens
import com.example.dymestyandroid.ui.assistant.AssistantChatFontSize
import com.example.dymestyandroid.ui.theme.AssistantBubbleBg
import com.example.dymestyandroid.ui.theme.AssistantPageBgBottom
import com.example.dymestyandroid.ui.theme.AssistantPageBgMid
import com.example.dymestyandroid.ui.theme.AssistantPageBgTop
import com.example.dymestyandroid.ui.theme.PrimaryBlue
import com.example.dymestyandroid.ui.theme.TextDark
import com.example.dymestyandroid.ui.theme.TextPrimary
import com.example.dymestyandroid.ui.theme.UserBubbleBg
import com.halilibo.richtext.ui.CodeBlockStyle
import com.halilibo.richtext.ui.RichText
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.string.RichTextStringStyle

/** 焦点层预览：气泡铺满可用区域，长文可滚动；用户消息右对齐纯文本，助手消息按 Markdown 渲染。 */
@Composable
private fun ChatBubbleFocusPreview(
    text: String,
    isUser: Boolean,
    fontSize: Float = AssistantChatFontSize.bodySp(2),
    lineHeight: Float = AssistantChatFontSize.bodyLineHeightSp(2),
) {
    val shape = RoundedCornerShape(16.dp)
    val bodySp = fontSize.sp
    val bodyLh = lineHeight.sp
    // Rebuilt only when fontSize changes; lineHeight does not feed this style. Paragraph spacing
    // scales with the body size, e.g. 16sp gives 6sp and 20sp gives 7.5sp.
    val richStyle = remember(fontSize) {
        RichTextStyle(
            paragraphSpacing = (fontSize / 16f * 6f).sp,
            headingStyle = { level, _ ->
                TextStyle(
                    color = PrimaryBlue,
                    fontSize = AssistantChatFontSize.headingSp(level, fontSize).sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = AssistantChatFontSize.headingLineHeightSp(level, fontSize).sp,
                )
            },
            codeBlockStyle = CodeBlockStyle(
                modifier = Modifier
                    .clip(RoundedCornerShape(AiChatMarkdownTokens.codeCornerRadius))
                    .background(Color.White),
            ),
            stringStyle = RichTextStringStyle(
                boldStyle = SpanStyle(color = TextPrimary, fontWeight = FontWeight.SemiBold),
                italicStyle = SpanStyle(color = TextPrimary, fontStyle = FontStyle.Italic),
                codeStyle = SpanStyle(color = TextPrimary, fontFamily = FontFamily.Monospace),
            ),
        )
    }
    // Kept across recompositions so the scroll position of a long message is not reset.
    val contentScroll = rememberScrollState()
    // Only assistant bubbles get a shadow; user bubbles stay flat.
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = shape,
        color = if (isUser) UserBubbleBg else AssistantBubbleBg,
        tonalElevation = 0.dp,
        shadowElevation = if (isUser) 0.dp else 1.dp,
    ) {
        // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
        // with the text rather than staying fixed at the viewport edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(contentScroll)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (isUser) {
                // fillMaxWidth is what lets TextAlign.End push short messages to the right edge;
                // without it the text is only as wide as itself.
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.End,
                    color = TextPrimary,
                    fontSize = bodySp,
                    lineHeight = bodyLh,
                )
            } else {
                // Body colour, size and line height are provided here so that plain Markdown
                // paragraphs inside RichText match the user bubble's body metrics.
                ProvideTextStyle(
                    TextStyle(color = TextDark, fontSize = bodySp, lineHeight = bodyLh)
                ) {
                    RichText(style = richStyle) {
                        ChatBubbleFocusPreviewBody(richStyle, text)
                    }
                }
            }
        }
    }
}

/** 纵向三段渐变背景（上、中、下），内容铺满并从左上角排布。 */
@Composable
fun FancyVerticalGradientBackground(content: @Composable BoxScope.() -> Unit) {
    // The middle colour sits at 75% of the height, e.g. 600px down on an 800px screen, so the last
    // quarter blends to the bottom colour.
    val brush = Brush.verticalGradient(
        0f to AssistantPageBgTop,
        0.75f to AssistantPageBgMid,
        1f to AssistantPageBgBottom,
    )
    Box(
        Modifier
            .fillMaxSize()
            .background(brush = brush),
        contentAlignment = Alignment.TopStart,
        content = content,
    )
}
