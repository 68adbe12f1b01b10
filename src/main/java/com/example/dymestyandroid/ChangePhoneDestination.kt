/*
 * Composes ChangePhoneScreen with the NavHostController captured at construction when the instance
 * is called.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.ChangePhoneScreen

internal class ChangePhoneDestination(private val navController: NavHostController) {
    /**
     * Takes the same parameters as a Navigation Compose composable() route body.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        ChangePhoneScreen(navController)
    }
}
