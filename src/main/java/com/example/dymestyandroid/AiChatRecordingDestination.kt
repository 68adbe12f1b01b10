/*
 * Builds the navigation content that opens the AI chat screen for a recording, taking the session
 * id and the recording's server id from the route.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.decodeAiChatSessionIdFromRoute
import com.example.dymestyandroid.ui.AiChatScreen

internal class AiChatRecordingDestination(
    private val navController: NavHostController
) {
    /**
     * The recordingServerId argument is passed on as businessId; -1L is used only when the entry
     * has no arguments bundle.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        AiChatScreen(
            navController = navController,
            sessionId = decodeAiChatSessionIdFromRoute(backStackEntry.arguments?.getString("sessionId")),
            businessId = backStackEntry.arguments?.getLong("recordingServerId") ?: -1L
        )
    }
}
