/*
 * Wraps the membership screen as a navigation destination and forwards the "tier" route argument
 * along with the stored controller.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.MembershipScreen

internal class MembershipRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The result is null when the entry has no argument bundle or the bundle holds no "tier"
        // string. The screen must accept a missing tier.
        val tier = backStackEntry.arguments?.getString("tier")
        MembershipScreen(navController, tier)
    }
}
