/*
 * Shows text through TypewriterText in the given color, size and line height, with 14dp horizontal
 * and 10dp vertical padding. The animate flag is passed on as it is, and onAnimated becomes the
 * onFinished callback.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@Composable
private fun chatBubbleTypewriter(
    text: String,
    meTxt: Color,
    bodySp: TextUnit,
    bodyLh: TextUnit,
    animate: Boolean,
    onAnimated: (() -> Unit)?,
) {
    TypewriterText(
        text = text,
        color = meTxt,
        fontSize = bodySp,
        lineHeight = bodyLh,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        animate = animate,
        onFinished = onAnimated,
    )
}
