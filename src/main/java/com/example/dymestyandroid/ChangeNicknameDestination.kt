/*
 * Invoking an instance composes ChangeNicknameScreen, passing along the NavHostController given at
 * construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.ChangeNicknameScreen

internal class ChangeNicknameDestination(private val navController: NavHostController) {
    /**
     * Its parameter list matches what Navigation Compose's composable() content expects.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        ChangeNicknameScreen(navController)
    }
}
