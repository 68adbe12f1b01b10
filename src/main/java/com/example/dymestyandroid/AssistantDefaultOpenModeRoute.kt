/*
 * Wraps the assistant default open mode screen as a navigation destination, rendering it with the
 * NavHostController given at construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.AssistantDefaultOpenModeScreen

internal class AssistantDefaultOpenModeRoute(
    private val navController: NavHostController,
) {
    /**
     * Called like a function with the scope and back-stack entry. The screen receives only the
     * controller this instance was built with.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        AssistantDefaultOpenModeScreen(navController)
    }
}
