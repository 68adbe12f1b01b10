/*
 * Holds one blob's color, center coordinates, wx, wy and phase as immutable values.
 */
package com.example.dymestyandroid.ui.theme

import androidx.compose.ui.graphics.Color

internal data class AmbientBlob(
    val color: Color,
    val centerX: Float,
    val centerY: Float,
    val wx: Float,
    val wy: Float,
    val phase: Float,
)
