/*
 * Sets the surrounding text color, size and line height, then renders the text as full-width rich
 * markdown. The TextStyle reaches the markdown through ProvideTextStyle, while richStyle goes to
 * RichText as a separate argument.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import com.halilibo.richtext.ui.RichTextStyle

@Composable
private fun chatBubbleTextStyled(
    text: String,
    isStreaming: Boolean,
    aiTxt: Color,
    bodySp: TextUnit,
    bodyLh: TextUnit,
    richStyle: RichTextStyle,
) {
    ProvideTextStyle(
        TextStyle(
            color = aiTxt,
            fontSize = bodySp,
            lineHeight = bodyLh,
        )
    ) {
        chatBubbleRichText(richStyle, text, isStreaming)
    }
}
