/*
 * Draws one chat message. AI messages get a 16dp star icon at the top-left, with bold 17sp
 * typewriter text placed beside it. User messages get plain 16sp typewriter text with even
 * horizontal padding. The animate flag and the onAnimated callback go unchanged to TypewriterText
 * in both cases.
 */
package com.example.dymestyandroid.assistant

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R

@Composable
internal fun ChatBubbleContent(
    isUser: Boolean,
    text: String,
    aiTxt: Color,
    animate: Boolean,
    onAnimated: () -> Unit,
    meTxt: Color
) {
    // Box overlays its children, and TopStart puts both the icon and the text at the same top-left
    // origin, so only the padding separates them.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        if (!isUser) {
            // AI left icon
            Image(
                painterResource(R.drawable.icon_message_star),
                contentDescription = "AI",
                modifier = Modifier
                    .size(16.dp)
                    .align(Alignment.TopStart),
                colorFilter = null
            )
            // The 20dp start padding clears the 16dp icon by 4dp, and the 10dp top padding starts
            // the text below the icon's top edge.
            TypewriterText(
                text = text,
                color = aiTxt,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 26.sp,
                modifier = Modifier.padding(start = 20.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
                animate = animate,
                onAnimated = onAnimated
            )
        } else {
            // User bubble text
            TypewriterText(
                text = text,
                color = meTxt,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                animate = animate,
                onAnimated = onAnimated
            )
        }
    }
}
