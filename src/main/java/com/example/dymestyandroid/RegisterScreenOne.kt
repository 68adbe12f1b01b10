/*
 * Shows the registration screen in mode 1 for its navigation destination; it differs from the
 * mode-2 route only in that number and ignores the back-stack entry.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.RegisterScreen

class RegisterScreenOne(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        RegisterScreen(
            mode = 1,
            navController = navController
        )
    }
}
