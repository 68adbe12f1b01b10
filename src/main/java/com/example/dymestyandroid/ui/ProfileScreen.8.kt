/*
 * Shows a full-screen dialog in which the caller's column content sits in a centred glass card
 * over a tinted scrim. Once composed, the dialog window loses its platform background, dimming and
 * width limit, so only the Compose scrim darkens the screen. The scrim records itself into a layer
 * backdrop, which is then provided through localLayerBackdrop so the glass surface above can
 * sample it. Tapping the scrim calls onDismissRequest, and taps on the card are consumed.
 */
package com.example.dymestyandroid.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.example.dymestyandroid.ui.components.common.glassDialogScrimColor
import com.example.dymestyandroid.ui.components.common.LiquidGlassSurface
import com.example.dymestyandroid.ui.components.common.localLayerBackdrop
import com.example.dymestyandroid.ui.components.common.pageContentHorizontalPadding
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.utils.UiUtil.noRippleClick
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop

// Glass-styled dialog with a scrim backdrop and a centred surface that hosts the caller's content.
@Composable
private fun ProfileBirthdayDialogFallback(
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // usePlatformDefaultWidth false lets the content span the whole screen width.
    // decorFitsSystemWindows false lets it draw under the system bars, which is why the card
    // applies systemBarsPadding itself.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val view = LocalView.current
        // Make the dialog window transparent, undimmed and full-screen.
        DisposableEffect(Unit) {
            // The window is reached through the dialog's parent view. If that parent is not a
            // DialogWindowProvider, the cast yields null and every window call below is skipped.
            val window = (view.parent as? DialogWindowProvider)?.window
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.setDimAmount(0f)
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
            )
            // The window changes are not reverted when the effect leaves composition.
            onDispose {}
        }
        // Only the scrim Box is given layerBackdrop, so this backdrop records just what that Box
        // draws.
        val liquidGlassDialogBackdrop = rememberLayerBackdrop {
            drawContent()
        }
        Box(modifier = Modifier.fillMaxSize()) {
            // The scrim is declared first, so it lies beneath the card for both drawing and
            // hit-testing.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .layerBackdrop(liquidGlassDialogBackdrop)
                    .background(glassDialogScrimColor)
                    .noRippleClick(onClick = { onDismissRequest() }),
            )
            // LiquidGlassSurface and the caller's content read this backdrop from
            // localLayerBackdrop instead of any outer one.
            CompositionLocalProvider(localLayerBackdrop provides liquidGlassDialogBackdrop) {
                // imePadding adds the keyboard's inset as padding, so the centred card moves clear
                // of the keyboard when it opens.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = pageContentHorizontalPadding)
                        .systemBarsPadding()
                        .imePadding()
                        .align(Alignment.Center),
                    contentAlignment = Alignment.Center,
                ) {
                    // The empty click handler consumes taps on the card, so they never reach the
                    // scrim and dismiss the dialog.
                    LiquidGlassSurface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .noRippleClick(onClick = {}),
                        cornerRadius = AppDimens.dialogCorner,
                    ) {
                        // The caller's content runs in this ColumnScope, so it is centred
                        // horizontally and can use ColumnScope modifiers.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    top = AppDimens.dialogPaddingTop,
                                    bottom = AppDimens.dialogPaddingBottom,
                                ),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            content = content,
                        )
                    }
                }
            }
        }
    }
}
