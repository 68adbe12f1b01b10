/*
 * Opens the download list fixed on the "record" tab and reads no route arguments. A route without
 * a tab still lands on the same screen as the defaulted tab route.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.DownloadListScreen

class AppNavigationDownloadListRecord(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        DownloadListScreen(navController, "record")
    }
}
