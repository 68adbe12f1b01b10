/*
 * Composes TrustedDevicesScreen with the NavHostController captured at construction whenever the
 * instance is invoked.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.TrustedDevicesScreen

internal class TrustedDevicesDestination(
    private val navController: NavHostController
) {

    /**
     * Its signature fits a composable() route body, scope then back-stack entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        TrustedDevicesScreen(navController)
    }
}
