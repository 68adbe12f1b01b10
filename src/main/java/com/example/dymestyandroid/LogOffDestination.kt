/*
 * Composes LogOffScreen with the stored NavHostController whenever the instance is called as a
 * function.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.LogOffScreen

internal class LogOffDestination(
    private val navController: NavHostController
) {

    /**
     * Matches the parameter shape of a Navigation Compose composable() route body.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        LogOffScreen(navController)
    }
}
