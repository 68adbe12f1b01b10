/*
 * Supplies a layout modifier that measures content at a fixed width and draws it shrunk through a
 * graphics layer so it fits narrower space.
 */
package com.example.dymestyandroid.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

// Measures the content at its design width, then scales it down (never up) so it
// fits the available width, centering it horizontally.
private fun Modifier.fitMaterialDatePickerWidth(
    designWidth: Dp,
    availableWidth: Dp,
): Modifier = layout { measurable, constraints ->
    val designWidthPx = designWidth.roundToPx()
    // Clamping to the incoming max width keeps the reported layout width within the parent's
    // constraints.
    val availableWidthPx = availableWidth.roundToPx().coerceAtMost(constraints.maxWidth)
    // For a 360px design width and 300px available, scale is about 0.83; with 400px available it
    // stays at 1.
    val scale = minOf(1f, availableWidthPx / designWidthPx.toFloat())
    val placeable = measurable.measure(Constraints.fixedWidth(designWidthPx))
    val scaledWidth = (placeable.width * scale).roundToInt()
    val scaledHeight = (placeable.height * scale).roundToInt()

    // Layer scaling doesn't change the measured size, so the scaled height is reported here to
    // avoid leaving empty space below.
    layout(availableWidthPx, scaledHeight) {
        placeable.placeWithLayer(
            x = (availableWidthPx - scaledWidth) / 2,
            y = 0,
        ) {
            scaleX = scale
            scaleY = scale
            // A top-left origin makes the shrunk content start at the placement offset, so the
            // centering x computed above holds.
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }
}
