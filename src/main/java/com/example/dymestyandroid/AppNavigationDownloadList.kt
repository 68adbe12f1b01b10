/*
 * Shows the download list on the tab named by the route's "tab" argument.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.DownloadListScreen

class AppNavigationDownloadList(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Without a tab argument the list opens on "record", the same tab
        // AppNavigationDownloadListRecord always uses.
        val tab = backStackEntry.arguments?.getString("tab") ?: "record"
        DownloadListScreen(navController, tab)
    }
}
