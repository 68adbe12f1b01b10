/*
 * Wraps the assistant font size settings screen as a navigation destination, rendering it with the
 * NavHostController given at construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.AssistantFontSizeSettingsScreen

internal class AssistantFontSizeSettingsRoute(
    private val navController: NavHostController,
) {
    /**
     * Called like a function through the invoke operator with the destination's scope and entry.
     * Only the stored controller reaches the screen.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        AssistantFontSizeSettingsScreen(navController)
    }
}
