/*
 * Exposes LossScreen as a navigation destination: invoke ignores the back-stack entry and passes
 * along only the controller captured in the constructor.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.LossScreen

class LossRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        LossScreen(navController)
    }
}
