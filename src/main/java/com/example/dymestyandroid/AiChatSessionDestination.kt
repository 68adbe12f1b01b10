/*
 * Builds the navigation content that opens the AI chat screen for a session id decoded from the
 * route, without any business id.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.decodeAiChatSessionIdFromRoute
import com.example.dymestyandroid.ui.AiChatScreen

internal class AiChatSessionDestination(
    private val navController: NavHostController
) {
    /**
     * businessId is always -1L here, whereas the detail and recording destinations read it from
     * the arguments.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        AiChatScreen(
            navController = navController,
            sessionId = decodeAiChatSessionIdFromRoute(backStackEntry.arguments?.getString("sessionId")),
            businessId = -1L
        )
    }
}
