/*
 * Renders the feedback screen for a navigation destination, handing it the controller given at
 * construction, while the back-stack entry parameter goes unused.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.FeedbackScreen

class FeedbackRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        FeedbackScreen(navController = navController)
    }
}
