/*
 * Opens a user guide detail page for the Long "id" route argument.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.UserGuideDetailScreen

class AppNavigationUserGuideDetail(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // getLong returns 0 for a missing key, and a null Bundle also falls back to 0.
        val id = backStackEntry.arguments?.getLong("id") ?: 0L
        UserGuideDetailScreen(navController, id)
    }
}
