/*
 * Wraps the assistant voice settings screen as a navigation destination, rendering it with the
 * NavHostController given at construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.AssistantVoiceSettingsScreen

internal class AssistantVoiceSettingsRoute(
    private val navController: NavHostController,
) {
    /**
     * Called like a function with the scope and back-stack entry. The screen is passed only the
     * controller held by this instance.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        AssistantVoiceSettingsScreen(navController)
    }
}
