/*
 * Shows SearchScreen with the shared NavHostController. This destination reads no route arguments
 * from its back-stack entry.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.SearchScreen

class AppNavigationSearch(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        SearchScreen(navController)
    }
}
