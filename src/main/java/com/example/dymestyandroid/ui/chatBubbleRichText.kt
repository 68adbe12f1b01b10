/*
 * Opens a full-width RichText with the given style and renders the text as markdown inside it,
 * passing the streaming flag through to AiChatMarkdown.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText

@Composable
internal fun chatBubbleRichText(
    richStyle: RichTextStyle,
    text: String,
    isStreaming: Boolean,
) {
    RichText(Modifier.fillMaxWidth(), richStyle) {
        chatBubbleMarkdown(text, isStreaming)
    }
}
