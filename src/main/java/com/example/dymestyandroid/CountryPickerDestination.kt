/*
 * Calling an instance composes CountryPickerScreen and gives it the stored NavHostController.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.CountryPickerScreen

internal class CountryPickerDestination(private val navController: NavHostController) {
    /**
     * Parameters line up with the content lambda passed to Navigation Compose's composable().
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        CountryPickerScreen(navController)
    }
}
