/*
 * Renders the body of an assistant chat bubble inside a Box. Blank text shows animated thinking
 * dots only while streaming, and otherwise shows nothing. Non-blank text goes through
 * assistantChatBubbleText under a fixed 16sp text style, and it is wrapped in a SelectionContainer
 * only once streaming has stopped. When showActions is true, an action bar is added below the
 * text, and taps on that area call onTap.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.components.common.AssistantBubbleActionBar
import com.example.dymestyandroid.ui.components.common.ThinkingWithDotsText
import com.example.dymestyandroid.ui.theme.textPrimary
import com.halilibo.richtext.ui.RichTextStyle

// Box content of the assistant chat bubble: the message text or thinking dots, then the optional action bar.
@Composable
private fun BoxScope.assistantChatBubbleContent(
    showActions: Boolean,
    bubbleKey: Int,
    onTap: () -> Unit,
    text: String,
    isStreaming: Boolean,
    style: RichTextStyle,
    onAction: () -> Unit,
    onSecondaryAction: () -> Unit,
) {
    // The outer column fills the width the Box allows, so the text block and the action bar share
    // one width.
    val assistantContentWeightMod = Modifier.fillMaxWidth()
    Column(modifier = assistantContentWeightMod) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
            // Blank text that is not streaming renders no body, leaving only the padding and, if
            // shown, the action bar.
            if (text.isBlank()) {
                if (isStreaming) {
                    ThinkingWithDotsText(
                        color = textPrimary,
                        fontSize = 16.sp,
                        dotsEnabled = true,
                    )
                }
            } else {
                // Built once so that the streaming branch and the selectable branch render
                // identically styled text.
                val bubbleRichTextColumnContent: @Composable () -> Unit = {
                    ProvideTextStyle(
                        value = TextStyle(
                            color = textPrimary,
                            fontSize = 16.sp,
                            // Extra line spread.
                            lineHeight = 22.sp,
                        ),
                    ) {
                        assistantChatBubbleText(
                            style = style,
                            text = text,
                            isStreaming = isStreaming,
                        )
                    }
                }
                // Streaming text skips the SelectionContainer, so selection is only available on
                // finished text.
                if (isStreaming) {
                    bubbleRichTextColumnContent()
                } else {
                    // Finished messages are selectable; keyed per bubble.
                    key(bubbleKey) {
                        SelectionContainer {
                            bubbleRichTextColumnContent()
                        }
                    }
                }
            }
        }
        if (showActions) {
            // Keyed on onTap, so the same handler instance survives recomposition until a
            // different onTap lambda arrives.
            val tapBelowThoughtPinHandler = remember(onTap) {
                PointerInputEventHandler { detectTapGestures(onTap = { onTap() }) }
            }
            // pointerInput is keyed on bubbleKey, tying the tap detection for this area to the
            // bubble's identity.
            Column(
                modifier = Modifier
                    .padding(horizontal = 14.dp)
                    .padding(bottom = 6.dp)
                    .pointerInput(bubbleKey, tapBelowThoughtPinHandler),
            ) {
                // The two callbacks are passed by position, with the bar in its non-compact form
                // and 6dp of vertical padding.
                AssistantBubbleActionBar(
                    onAction,
                    onSecondaryAction,
                    compact = false,
                    verticalPadding = 6.dp,
                )
            }
        }
    }
}
