/*
 * Composes AssistantScreen with the stored NavHostController whenever the instance is invoked as a
 * function.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.AssistantScreen

internal class AssistantDestination(
    private val navController: NavHostController
) {

    /**
     * The scope and entry parameters follow the composable() content lambda shape of Navigation
     * Compose.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        AssistantScreen(navController)
    }
}
