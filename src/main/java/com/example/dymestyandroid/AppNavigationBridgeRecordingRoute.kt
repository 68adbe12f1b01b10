/*
 * Wraps the bridge recording screen as a navigation destination, rendering it with the
 * NavHostController given at construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.BridgeRecordingScreen

internal class AppNavigationBridgeRecordingRoute(
    private val navController: NavHostController,
) {
    /**
     * As an operator, invoke lets an instance be called like a function with the scope and entry a
     * destination's content receives. Only the controller reaches the screen.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        BridgeRecordingScreen(navController = navController)
    }
}
