/*
 * Draws two pieces of a chat screen: an icon button that switches between send and stop, and a
 * user message bubble pinned to the trailing edge. The button takes its icon, accessibility label,
 * dimming and click action from the same generating flag, so all four stay in step. The bubble
 * limits its width against the parent's constraints and stacks caller content beneath it in the
 * same column.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassCard
import com.example.dymestyandroid.ui.theme.primaryBlue
import com.example.dymestyandroid.ui.utils.UiUtil

/**
 * Shared corner radius passed to GlassCard as its shape, so every bubble is rounded alike.
 */
private val AiChatBubbleCornerRadius = 18.dp

@Composable
private fun AiChatSendStopButton(
    generating: Boolean,
    sendEnabled: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit
) {
    val showAsStop = generating
    // While generating the button stays clickable so the user can stop.
    val effectiveEnabled = generating || sendEnabled
    
    // Generating wins over sendEnabled: generating=true shows stop even when sendEnabled=false,
    // while generating=false with sendEnabled=false shows send at 0.38 alpha.
    val iconId = if (showAsStop) R.drawable.stop else R.drawable.send
    val description = if (showAsStop) {
        stringResource(R.string.ai_chat_stop)
    } else {
        stringResource(R.string.ai_chat_send)
    }
    
    Image(
        painter = painterResource(iconId),
        contentDescription = description,
        modifier = UiUtil.noRippleClick(
            Modifier
                .size(32.dp)
                .alpha(if (effectiveEnabled) 1f else 0.38f),
            enabled = effectiveEnabled
        ) {
            // Reads the same showAsStop used for the icon, so the action taken matches what is
            // drawn.
            if (showAsStop) {
                onStop()
            } else {
                onSend()
            }
        }
    )
}

@Composable
fun UserChatBubble(
    text: String,
    modifier: Modifier = Modifier,
    belowBubble: @Composable () -> Unit = {}
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The bubble takes at most 85% of the available width.
        val bubbleMaxWidth = maxWidth * 0.85f
        val bubbleColor = primaryBlue
        val contentColor = Color.White
        
        // On a 400dp-wide parent the column is capped at 340dp; since only a maximum is set, short
        // text leaves a narrower column at the trailing edge.
        val alignment = Alignment.CenterEnd
        
        Column(
            modifier = Modifier
                .widthIn(max = bubbleMaxWidth)
                .align(alignment),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GlassCard (
                modifier = modifier,
                shape = AiChatBubbleCornerRadius,
                containerColor = bubbleColor
            ) {
                Text(
                    text = text,
                    color = contentColor,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp)
                )
            }
            // Shares the capped column and Start alignment, so it lines up under the bubble's
            // leading edge.
            belowBubble()
        }
    }
}
