/*
 * Opens the record history screen with no particular history chosen: it passes a null history id
 * with the held controller and reads nothing from the back-stack entry.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.RecordHistoryScreen

class RecordHistoryRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        RecordHistoryScreen(navController, historyId = null)
    }
}
