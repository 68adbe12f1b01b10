/*
 * Holds one overlay's composable content, a lambda receiving a Backdrop, as Compose state.
 */
package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.kyant.backdrop.Backdrop

internal class GlassOverlayEntry {
    /**
     * Null means nothing to draw.
     */
    var content: @Composable ((Backdrop) -> Unit)? by mutableStateOf(null)
}
