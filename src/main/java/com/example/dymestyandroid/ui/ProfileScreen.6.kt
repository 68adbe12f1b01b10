/*
 * Shows the profile screen's birthday dialog as a full-screen modal overlay: a tappable dimmed
 * scrim sits under a centered glass card that holds the caller's column content. The system back
 * gesture and scrim taps both call the single onDismissRequest callback. The caller decides
 * whether the overlay stays in the composition.
 */
package com.example.dymestyandroid.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import com.example.dymestyandroid.ui.components.common.glassDialogScrimColor
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.kyant.backdrop.Backdrop

// Birthday dialog overlay body: draws the dialog over a dimmed scrim and animates
// its scale and fade in once it enters the composition.
@Composable
private fun ProfileBirthdayDialogOverlayBody(
    backdrop: Backdrop,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Back presses are caught while the overlay is composed, so system back closes the dialog
    // instead of leaving the screen.
    BackHandler(enabled = true, onBack = onDismissRequest)
    // Starting false makes the first frame draw at 0.92 scale with no scrim. Setting it to true
    // after the first composition gives both animations a change to run. Nothing sets it back to
    // false, so only the entry is animated.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }
    val dialogScale by animateFloatAsState(
        targetValue = if (visible) 1f else 0.92f,
        animationSpec = tween(durationMillis = 180),
        label = "profileBirthdayDialogScale"
    )
    // This factor multiplies the scrim colour's own alpha. For example, a scrim colour at 0.5
    // alpha fades from 0 to 0.5 over 180 ms, not to full opacity.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "profileBirthdayDialogScrim"
    )
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The full-screen scrim is drawn first, so it sits behind the card. A tap anywhere outside
        // the card dismisses the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(glassDialogScrimColor.copy(alpha = glassDialogScrimColor.alpha * scrimAlpha))
                .noRippleClick(onClick = onDismissRequest)
        )
        // The system bar and IME padding keep the card clear of the bars and keyboard. Scale is
        // applied last, so it shrinks the card about its own center.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = pageContentHorizontalPadding)
                .systemBarsPadding()
                .imePadding()
                .align(Alignment.Center)
                .scale(dialogScale),
            contentAlignment = Alignment.Center
        ) {
            // The card has its own no-op click handler, so a tap on the card runs that handler and
            // not the scrim's dismiss handler.
            LiquidGlassSurface(
                Modifier.fillMaxWidth().noRippleClick(onClick = {}),
                AppDimens.dialogCorner,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = AppDimens.dialogPaddingTop,
                            bottom = AppDimens.dialogPaddingBottom),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The content runs in ColumnScope, stacked from the top and centered
                    // horizontally inside the dialog's top and bottom padding.
                    content()
                }
            }
        }
    }
}
