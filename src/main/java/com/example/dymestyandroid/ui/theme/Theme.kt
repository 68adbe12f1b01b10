/*
 * Supplies the app's Material 3 theme: it picks one color scheme from the dark-mode and
 * dynamic-color flags and hands it with Typography to MaterialTheme, which exposes both to
 * everything composed inside content.
 */
package com.example.dymestyandroid.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * The dark scheme uses white for the accent roles and their text, and unset roles keep the
 * darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color.White,
    secondary = Color.White,
    tertiary = Color.White,
    background = backgroundPrimaryDark,
    onBackground = Color.White,
    surface = backgroundGradientEndDark,
    onSurface = Color.White,
    surfaceVariant = backgroundGradientEndDark,
    onSurfaceVariant = Color(0xFFB0B8C0)
)

/**
 * The light scheme puts primaryBlue on every accent role, with white containers and surfaces.
 */
private val LightColorScheme = lightColorScheme(
    primary = primaryBlue,
    onPrimary = Color.White,
    primaryContainer = Color.White,
    secondary = primaryBlue,
    onSecondary = Color.White,
    secondaryContainer = Color.White,
    tertiary = primaryBlue,
    onTertiary = Color.White,
    tertiaryContainer = Color.White,
    background = backgroundPrimary,
    onBackground = textPrimary,
    surface = Color.White,
    onSurface = textPrimary,
    surfaceVariant = Color.White,
    onSurfaceVariant = textSecondary
)

@Composable
fun RennorioAndroidTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Dynamic color is available on Android 12+
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme: ColorScheme = when {
        // This branch is checked first, so dynamic color overrides both fixed schemes. The SDK
        // check keeps the wallpaper-based scheme calls, which need Android 12, off older devices,
        // where the fixed schemes apply instead.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }

        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
