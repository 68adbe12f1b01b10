/*
 * Invoking an instance composes UsageScenariosScreen, passing along the stored NavHostController.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.UsageScenariosScreen

internal class UsageScenariosDestination(
    private val navController: NavHostController
) {

    /**
     * Parameters mirror the content lambda of Navigation Compose's composable(), so the instance
     * can serve as a route body.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        UsageScenariosScreen(navController)
    }
}
