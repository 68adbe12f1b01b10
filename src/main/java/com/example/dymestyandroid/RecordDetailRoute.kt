/*
 * Builds the record-detail view model from the current back-stack entry, then renders the detail
 * screen with that model and the stored controller.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.RecordDetailScreen
import com.example.dymestyandroid.ui.recordDetailViewModel

class RecordDetailRoute(private val navController: NavHostController) {

    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The back-stack entry is handed only to recordDetailViewModel, so the screen never sees
        // the raw arguments, only the model built from them.
        val vm = recordDetailViewModel(backStackEntry)
        RecordDetailScreen(navController = navController, vm = vm)
    }
}
