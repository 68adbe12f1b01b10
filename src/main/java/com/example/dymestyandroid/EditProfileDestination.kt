/*
 * Composes EditProfileScreen with the held NavHostController each time the instance is invoked.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.EditProfileScreen

internal class EditProfileDestination(private val navController: NavHostController) {
    /**
     * Shaped like a composable() route body from Navigation Compose, scope first, then entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        EditProfileScreen(navController)
    }
}
