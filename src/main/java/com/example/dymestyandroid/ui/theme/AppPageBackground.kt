/*
 * Chooses page background colors and modifiers for light or dark mode and for the Classic or
 * Ambient style. The modifier helpers are member extensions, so callers must have
 * AppPageBackground in scope, for example through with(AppPageBackground), to call them on a
 * Modifier.
 */
package com.example.dymestyandroid.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

object AppPageBackground {
    @Composable
    fun solid(): Color = if (isSystemInDarkTheme()) BackgroundPrimaryDark else BackgroundPrimary

    @Composable
    fun Modifier.ambient(animated: Boolean = false): Modifier =
        appAmbientBackground(animated = animated)

    @Composable
    fun Modifier.classic(): Modifier = appClassicBackground()

    @Composable
    fun Modifier.styled(
        style: AppPageBackgroundStyle,
        animated: Boolean = false,
    ): Modifier =
        when (style) {
            AppPageBackgroundStyle.Classic -> appClassicBackground()
            AppPageBackgroundStyle.Ambient -> appAmbientBackground(animated = animated)
        }

    @Composable
    fun Content(
        style: AppPageBackgroundStyle = AppPageBackgroundStyle.Ambient,
        modifier: Modifier = Modifier,
        animated: Boolean = false,
    ) {
        // The caller's modifier is applied first, then the box fills the available size before the
        // background is drawn.
        Box(modifier.fillMaxSize().styled(style, animated = animated))
    }
}
