/*
 * Shows the message screen for its navigation destination, forwarding the controller held since
 * construction and reading nothing from the back-stack entry.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.MessageScreen

class MessageRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        MessageScreen(navController = navController)
    }
}
