/*
 * Pulls a history id and a text argument from the navigation arguments, normalises both, and opens
 * the record history screen with them.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.RecordHistoryScreen

class RecordHistoryWithArgsRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // -1 is used only when there is no bundle; a bundle missing "historyId" yields 0.
        val historyId = backStackEntry.arguments?.getLong("historyId") ?: -1L
        // Surrounding whitespace is trimmed, and whitespace-only text becomes null; the result is
        // passed as audioPath.
        val durText = backStackEntry.arguments?.getString("durText")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        RecordHistoryScreen(
            navController = navController,
            historyId = historyId.takeIf { it > 0L },
            audioPath = durText
        )
    }
}
