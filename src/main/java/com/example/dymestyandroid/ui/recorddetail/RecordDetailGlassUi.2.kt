/*
 * Builds round liquid-glass buttons for the record detail screen. DetailGlassCircleButton wraps
 * LiquidGlassSurface in a square of the given size, with press scaling and click handling that
 * share one interaction source, and centers any content. DetailGlassCircleIconButton builds on it
 * to show a single drawable that fades when disabled.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.pressScale
import com.example.dymestyandroid.ui.theme.textPrimary

@Composable
fun DetailGlassCircleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    enabled: Boolean = true,
    tint: Color = HomeLiquidGlassParams.defaultTint,
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition; pressScale and clickable both use it,
    // so presses seen by the click handler drive the scale effect.
    val interaction = remember { MutableInteractionSource() }
    // Size comes before clickable, so the touch area matches the circle's bounds; indication =
    // null removes the default ripple, leaving pressScale as the only press feedback.
    LiquidGlassSurface(
        modifier =
            modifier
                .size(size)
                .then(
                    if (enabled) {
                        // Only enabled buttons get the press effect, so a disabled button stays
                        // still when touched.
                        Modifier.pressScale(interaction, pressedScale = 1.08f)
                    } else {
                        // An empty Modifier keeps then() a no-op for disabled buttons.
                        Modifier
                    },
                ).clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ), // size/2f 得全圆
        cornerRadius = size / 2f,
        tint = tint,
        content = { Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center, content = content) },
    )
}

@Composable
fun DetailGlassCircleIconButton(
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconPadding: Dp = 12.dp,
    enabled: Boolean = true,
    iconTint: Color? = textPrimary,
    disabledAlpha: Float = 0.3f,
    contentDescription: String? = null,
) {
    // No tint is passed here, so icon buttons always use the default glass tint.
    DetailGlassCircleButton(
        onClick = onClick,
        modifier = modifier,
        size = size,
        enabled = enabled,
    ) {
        // With the defaults, 40.dp minus 12.dp padding on each side leaves a 16.dp icon; a null
        // iconTint keeps the drawable's own colors.
        Image(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(iconPadding)
                    .alpha(if (enabled) 1f else disabledAlpha),
            colorFilter = iconTint?.let { ColorFilter.tint(it) },
        )
    }
}
