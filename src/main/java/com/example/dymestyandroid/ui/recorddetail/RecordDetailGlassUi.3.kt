/*
 * Two glass-styled buttons for the record detail screen: a capsule that hosts arbitrary content
 * and a full-width primary text button. Each remembers one MutableInteractionSource and hands it
 * to both pressScale and clickable, so the press animation follows the same touches that fire
 * onClick. With indication set to null, that scale effect is the only visual press feedback.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.pressScale
import com.example.dymestyandroid.ui.components.state.InlineLoading
import com.example.dymestyandroid.ui.theme.primaryBlue

@Composable
fun DetailGlassCapsuleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 42.dp,
    enabled: Boolean = true,
    horizontalPadding: Dp = 16.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition; a new one each time would drop an
    // in-progress press.
    val interaction = remember { MutableInteractionSource() }
    // When disabled, pressScale is left out and clickable is off, so the surface neither grows
    // (1.04) nor responds.
    LiquidGlassSurface(
        modifier = modifier
            .height(height)
            .then(if (enabled) Modifier.pressScale(interaction, pressedScale = 1.04f) else Modifier)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            ),
        // Fully rounded ends: radius is half the height
        cornerRadius = height / 2,
    ) {
        // The Box fills the capsule's height, so content centres vertically inside the fixed
        // height, with horizontalPadding only on the sides.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = horizontalPadding),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }
}

@Composable
fun DetailGlassPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 50.dp,
    fontSize: TextUnit = 16.sp,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    // Loading blocks clicks and the shrink-on-press (0.98) just as disabled does, so a running
    // action cannot be triggered twice.
    val interactive = enabled && !loading
    // Alpha depends on enabled alone, so a loading button stays fully opaque while a disabled one
    // fades to 0.55.
    GlassCapsule(
        modifier = modifier
            .fillMaxWidth()
            .then(if (interactive) Modifier.pressScale(interaction, pressedScale = 0.98f) else Modifier)
            .alpha(if (enabled) 1f else 0.55f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = interactive,
                onClick = onClick,
            ),
        height = height,
        tint = Color(0xFFC9E2F8),
    ) {
        // The spinner replaces the label entirely, so the capsule keeps its height but shows no
        // text while loading.
        if (loading) {
            InlineLoading(modifier = Modifier.size(20.dp), size = 20.dp, color = primaryBlue, strokeWidth = 2.dp)
        } else {
            // Limited to one line with an ellipsis, so long text cannot grow the fixed-height
            // capsule.
            Text(
                text = text,
                color = primaryBlue,
                fontSize = fontSize,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
