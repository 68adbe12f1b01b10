/*
 * Scales a composable up while it is pressed, driven by the press state of the given interaction
 * source, which must be the same source passed to the clickable element for presses to register.
 * The scale animates on a stiff, non-bouncy spring and returns to 1 on release.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * 按下放大 + 1500 高刚度 spring。
 *
 * [pressedScale] 默认 1.08。
 */
@Composable
fun Modifier.pressScale(
    interactionSource: MutableInteractionSource,
    pressedScale: Float = 1.08f,
): Modifier {
    val isPressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) pressedScale else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            // Spring 的第二参是 stiffness（刚度越高回弹越快、越跟手）
            stiffness = 1500f,
        ),
        label = "glass_press_scale",
    )
    // clip=false：放大超出槽位时不被裁剪
    return this.graphicsLayer {
        // Scaling happens in the graphics layer, so layout size and neighbours are unaffected.
        scaleX = pressScale; scaleY = pressScale; clip = false
    }
}
