/*
 * Renders AccountSecurityScreen with the held NavHostController when the instance is called like a
 * function.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.AccountSecurityScreen

internal class AccountSecurityDestination(
    private val navController: NavHostController
) {

    /**
     * Parameters match the content lambda that Navigation Compose's composable() takes.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        AccountSecurityScreen(navController)
    }
}
