/*
 * Draws the single round action button of the assistant screen: a 64 dp glass capsule that holds a
 * microphone icon while not connected and a stop icon while connected. A tap calls onClick in
 * either state. When actionDisabled is set, the button dims to 60% opacity and no longer takes
 * clicks. The icon keeps its own drawable colors because its tint is unspecified.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.R
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams

/**
 * 底部唯一动作按钮：
 * - 未连接：只显示麦克风（点击开始通话）
 * - 已连接：显示停止（点击结束通话）
 */
@Composable
@Suppress("UnusedParameter")
fun AssistantMicActionButton(
    connected: Boolean,
    connecting: Boolean,
    status: String = "",
    actionDisabled: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val size = 64.dp
    // The stop icon is drawn slightly smaller than the microphone, 24 dp against 26 dp, inside the
    // same 64 dp capsule.
    val iconSize = if (connected) 24.dp else 26.dp
    val iconRes =
        if (connected) {
            R.drawable.ai_record_stop
        } else {
            R.drawable.ai_record_default
        }

    // The interaction source is remembered so it survives recomposition. It is passed with a null
    // indication, so taps show no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    val finalModifier =
        modifier
            .size(size)
            .alpha(if (actionDisabled) 0.6f else 1f)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = !actionDisabled,
                onClick = onClick,
            )

    GlassCapsule(
        modifier = finalModifier,
        cornerRadius = size,
        tint = HomeLiquidGlassParams.defaultTint,
        gradientTint = true,
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = if (connected) "ai_record_stop" else "start_button",
                modifier = Modifier.size(iconSize),
                tint = Color.Unspecified,
            )
        }
    }
}
