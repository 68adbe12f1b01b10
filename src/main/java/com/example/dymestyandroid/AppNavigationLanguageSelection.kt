/*
 * Opens language selection for the side named in the route's "side" argument.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.LanguageSelectionScreen

class AppNavigationLanguageSelection(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Without the argument the screen opens for "from", and any other string is passed through
        // unchanged.
        val side = backStackEntry.arguments?.getString("side") ?: "from"
        LanguageSelectionScreen(navController, side)
    }
}
