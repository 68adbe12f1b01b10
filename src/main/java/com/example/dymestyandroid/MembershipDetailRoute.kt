/*
 * Wraps the membership detail screen as a navigation destination, rendering it with the
 * NavHostController given at construction.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.MembershipDetailScreen

internal class MembershipDetailRoute(
    private val navController: NavHostController,
) {
    /**
     * Called like a function with the scope and back-stack entry. Only the stored controller
     * reaches the screen.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        MembershipDetailScreen(navController)
    }
}
