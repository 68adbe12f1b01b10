/*
 * Builds the navigation content for starting a new AI chat, which reads no route arguments.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.AiChatScreen

internal class AiChatNewDestination(
    private val navController: NavHostController
) {
    /**
     * An empty session id and a business id of -1L stand where route values would go.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        AiChatScreen(navController, sessionId = "", businessId = -1L)
    }
}
