/*
 * Reads the optional arguments of the intelligent assistant route and turns each into a flag or a
 * nullable value. It passes them to IntelligentAssistantScreen by position, so their order must
 * match that screen's parameters.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.IntelligentAssistantScreen

class AppNavigationIntelligentAssistant(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Only an autoStart value of 1 starts recording; a missing Bundle or any other value gives
        // false.
        val autoStartRecording = backStackEntry.arguments?.getInt("autoStart") == 1
        // Blank strings become null, so an empty sessionId and an absent one are treated alike.
        val sessionIdArg = backStackEntry.arguments?.getString("sessionId")?.takeIf { it.isNotBlank() }
        val chatTypeArg = backStackEntry.arguments?.getString("chatType")?.takeIf { it.isNotBlank() }
        val sourceTypeArg = backStackEntry.arguments?.getString("sourceType")?.takeIf { it.isNotBlank() }
        val resumeSession = backStackEntry.arguments?.getBoolean("resume") == true
        // getLong returns 0 for a missing key, and takeIf turns 0 or a negative id into null.
        val anchorMessageId = backStackEntry.arguments?.getLong("anchorMessageId")?.takeIf { it > 0L }
        IntelligentAssistantScreen(
            navController,
            autoStartRecording,
            sessionIdArg,
            chatTypeArg,
            sourceTypeArg,
            resumeSession,
            anchorMessageId
        )
    }
}
