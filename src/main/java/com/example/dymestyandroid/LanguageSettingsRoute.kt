/*
 * Wraps the language settings screen as a navigation destination, rendering it with the
 * NavHostController given at construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.LanguageSettingsScreen

internal class LanguageSettingsRoute(
    private val navController: NavHostController,
) {
    /**
     * Called like a function with the destination's scope and entry. The screen receives only the
     * held controller.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        LanguageSettingsScreen(navController)
    }
}
