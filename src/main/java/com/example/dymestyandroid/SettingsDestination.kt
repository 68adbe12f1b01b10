/*
 * Calling an instance composes SettingsScreen, handing over the NavHostController given at
 * construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.SettingsScreen

internal class SettingsDestination(
    private val navController: NavHostController
) {

    /**
     * Parameters match the content lambda that Navigation Compose's composable() accepts.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        SettingsScreen(navController)
    }
}
