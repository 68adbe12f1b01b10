/*
 * Builds the navigation content that opens the AI chat screen for an existing session, passing the
 * decoded session id and the business id, chat type and operation id read from the route
 * arguments.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.decodeAiChatSessionIdFromRoute
import com.example.dymestyandroid.ui.AiChatScreen

internal class AiChatDetailDestination(
    private val navController: NavHostController
) {
    /**
     * Missing strings become empty; the -1L fallback applies only when the entry has no arguments
     * bundle, since Bundle.getLong gives 0 for an absent key.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        AiChatScreen(
            navController = navController,
            sessionId = decodeAiChatSessionIdFromRoute(backStackEntry.arguments?.getString("sessionId")),
            businessId = backStackEntry.arguments?.getLong("businessId") ?: -1L,
            chatType = backStackEntry.arguments?.getString("chatType") ?: "",
            operationId = backStackEntry.arguments?.getString("operationId") ?: ""
        )
    }
}
