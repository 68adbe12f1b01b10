/*
 * Draws a glass-style backdrop behind composable content, choosing between the LiquidGlass widget
 * and the GlassContainer fallback. On the widget path, dp values from HomeLiquidGlassParams are
 * converted to pixels, a LiquidGlassView is built to fill the Box, and AndroidView's update
 * callback keeps it in sync. The caller's content is laid over the glass in that same Box.
 */
package com.example.dymestyandroid.ui.components.common

import android.os.Build
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import com.qmdeve.liquidglass.widget.LiquidGlassView

/**
 * Uses the LiquidGlass view on API 33+ when a backdrop group is given,
 * otherwise falls back to the Compose glass container.
 */
@Composable
fun HomeGlassSurface(
    modifier: Modifier = Modifier,
    group: ViewGroup? = null,
    content: @Composable BoxScope.() -> Unit
) {
    // Passing a null group sends even API 33+ devices to the Compose fallback.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && group != null) {
        HomeLiquidGlassSurface(
            group = group,
            modifier = modifier,
            content = content
        )
    } else {
        GlassContainer(
            modifier = modifier,
            style = HomeGlassStyle,
            content = content
        )
    }
}

@Composable
private fun HomeLiquidGlassSurface(
    group: ViewGroup,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Pixel values are read from the current density during composition, so a density change
    // reaches the view through update rather than factory.
    val density = LocalDensity.current
    val cornerRadiusPx = with(density) {
        HomeLiquidGlassParams.cornerRadius.toPx()
    }
    val refractionHeightPx = with(density) {
        HomeLiquidGlassParams.refractionHeight.toPx()
    }
    val refractionOffsetPx = with(density) {
        HomeLiquidGlassParams.refractionOffset.toPx()
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Factory runs once per view instance; update runs again on recomposition, rebinding the
        // group and reapplying sizes. The fixed touch flags and tint channels are not reset there.
        AndroidView(
            factory = { context ->
                LiquidGlassView(context).apply {
                    // Turns off drag, elastic and touch effects so the glass stays still and does
                    // not react to touches.
                    setDraggableEnabled(false)
                    setElasticEnabled(false)
                    setTouchEffectEnabled(false)
                    setCornerRadius(cornerRadiusPx)
                    setRefractionHeight(refractionHeightPx)
                    setRefractionOffset(refractionOffsetPx)
                    setBlurRadius(HomeLiquidGlassParams.blurRadius)
                    setDispersion(HomeLiquidGlassParams.dispersion)
                    // All three tint channels are set to 1f, so tintAlpha alone sets how strong
                    // the tint is.
                    setTintColorRed(1f)
                    setTintColorGreen(1f)
                    setTintColorBlue(1f)
                    setTintAlpha(HomeLiquidGlassParams.tintAlpha)
                    bind(group)
                }
            },
            modifier = Modifier.matchParentSize(),
            update = { liquidGlassView ->
                liquidGlassView.bind(group)
                liquidGlassView.setCornerRadius(cornerRadiusPx)
                liquidGlassView.setRefractionHeight(refractionHeightPx)
                liquidGlassView.setRefractionOffset(refractionOffsetPx)
                liquidGlassView.setBlurRadius(HomeLiquidGlassParams.blurRadius)
                liquidGlassView.setDispersion(HomeLiquidGlassParams.dispersion)
                liquidGlassView.setTintAlpha(HomeLiquidGlassParams.tintAlpha)
            }
        )
        // Content is emitted after the AndroidView, so it draws above the glass, and
        // matchParentSize makes the glass follow the content's size.
        content()
    }
}
