/*
 * Binds the add-mail-account screen to a navigation destination: invoke reads no arguments from
 * the back-stack entry and only passes the held controller through.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.AddMailAccountScreen

class AddMailAccountRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        AddMailAccountScreen(
            navController = navController
        )
    }
}
