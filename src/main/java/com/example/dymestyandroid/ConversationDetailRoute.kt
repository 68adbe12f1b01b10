/*
 * Wraps the conversation detail screen as a navigation destination. It passes the screen both the
 * stored NavHostController and the current back-stack entry.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.ConversationDetailScreen

internal class ConversationDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The entry is handed over whole, so this class parses none of its route arguments;
        // reading them is left to the screen.
        ConversationDetailScreen(
            navController = navController,
            backStackEntry = backStackEntry,
        )
    }
}
