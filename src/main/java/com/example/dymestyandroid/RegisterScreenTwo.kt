/*
 * Renders the same registration screen as the mode-1 route but with mode 2, forwarding only the
 * controller and reading nothing from the back-stack entry.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.RegisterScreen

class RegisterScreenTwo(private val navController: NavHostController){
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        RegisterScreen(
            mode = 2,
            navController = navController
        )

    }
}
