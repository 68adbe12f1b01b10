/*
 * Builds the navigation content for the template screen and tells it whether it was opened from
 * the profile.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.TemplateScreen

internal class TemplateDestination(
    private val navController: NavHostController
) {
    /**
     * fromProfile arrives as a string, so only the exact value "true" sets the flag, and a missing
     * argument counts as false.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val fromProfile = backStackEntry.arguments?.getString("fromProfile") ?: "false"
        val isFromProfile = fromProfile == "true"
        TemplateScreen(navController, isFromProfile)
    }
}
