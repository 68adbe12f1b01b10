/*
 * Calling an instance composes AssistantCallScreen, handing it the NavHostController supplied at
 * construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.AssistantCallScreen

internal class AssistantCallDestination(
    private val navController: NavHostController
) {

    /**
     * The signature fits a composable() route body, so an instance can serve as one.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        AssistantCallScreen(navController)
    }
}
