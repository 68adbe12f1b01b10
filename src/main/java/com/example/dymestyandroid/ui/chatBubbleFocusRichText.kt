/*
 * Wraps the focus markdown in a full-width RichText with the given style, and has no streaming
 * flag, so the markdown always gets false.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.halilibo.richtext.ui.RichTextStyle
import com.halilibo.richtext.ui.material3.RichText

@Composable
private fun chatBubbleFocusRichText(
    richStyle: RichTextStyle,
    text: String,
) {
    RichText(Modifier.fillMaxWidth(), richStyle) {
        chatBubbleFocusMarkdown(text)
    }
}
