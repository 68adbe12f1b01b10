/*
 * Draws a fixed-size round icon button, either inside GlassCapsule or in a plain clipped circle,
 * depending on showGlass. Both styles use the same interaction source, press-and-click modifier
 * and icon lambda, so press feedback, clicks and icon layout behave alike in either.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.dymestyandroid.ui.theme.AppDimens

/**
 * Reusable glass-effect circular icon button.
 *
 * @param iconResId   Drawable resource ID for the icon
 * @param onClick     click callback
 * @param modifier    outer modifier
 * @param size        diameter of the circular button
 * @param iconPadding padding around the icon inside the circle (default 12dp)
 * @param iconTint    optional tint applied to the icon, or null to keep original colors
 * @param showGlass   when true, wraps in GlassCapsule; when false, renders a plain circle
 * @param clear       passed to GlassCapsule
 * @param enabled     whether the button reacts to clicks
 */
@Composable
fun GlassCircleIconButton(
    iconResId: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = AppDimens.iconButtonSize,
    iconPadding: Dp = 12.dp,
    iconTint: Color? = null,
    showGlass: Boolean = true,
    clear: Boolean = false,
    enabled: Boolean = true,
) {
    // Remembered so the same source survives recomposition; a fresh one on each pass could lose a
    // press that is still in progress.
    val interaction = remember { MutableInteractionSource() }

    // pressScale and clickable share one interaction source, so pressScale sees the presses that
    // clickable emits. A null indication means no ripple is drawn, and a false enabled makes
    // clickable ignore taps.
    val pressMod = Modifier
        .pressScale(interaction, 1.12f)
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onClick = onClick
        )

    // A null iconTint leaves colorFilter null, so the drawable keeps its own colors.
    val iconContent: @Composable () -> Unit = {
        Image(
            painter            = painterResource(id = iconResId),
            contentDescription = null,
            modifier           = Modifier.fillMaxSize().padding(iconPadding),
            colorFilter        = iconTint?.let { ColorFilter.tint(it) }
        )
    }

    if (showGlass) {
        // cornerRadius gets the full diameter, for example 48dp for a 48dp button. That is at
        // least half the side length.
        GlassCapsule(
            modifier     = modifier
                .size(size)
                .then(pressMod),
            cornerRadius = size,
            clear        = clear,
            content      = { iconContent() }
        )
    } else {
        Box(
            modifier = modifier
                .size(size)
                .clip(CircleShape)
                .then(pressMod),
            contentAlignment = Alignment.Center
        ) {
            // fillMaxSize makes the icon span the whole circle, so only iconPadding sets the gap
            // around it.
            iconContent()
        }
    }
}
