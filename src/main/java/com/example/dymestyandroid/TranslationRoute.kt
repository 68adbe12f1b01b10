/*
 * Wraps the translation screen as a navigation destination, rendering it with the
 * NavHostController given at construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.TranslationScreen

internal class TranslationRoute(
    private val navController: NavHostController,
) {
    /**
     * Called like a function with the destination's scope and entry. Only the controller held by
     * this instance is passed on.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        TranslationScreen(navController)
    }
}
