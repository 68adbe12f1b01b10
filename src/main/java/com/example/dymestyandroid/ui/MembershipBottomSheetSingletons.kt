/*
 * Supplies the membership bottom sheet's drag handle: the stock Material 3 handle tinted white at
 * 60% opacity.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val membershipBottomSheetDragHandle: @Composable () -> Unit = {
    BottomSheetDefaults.DragHandle(
        color = Color.White.copy(alpha = 0.6f)
    )
}
