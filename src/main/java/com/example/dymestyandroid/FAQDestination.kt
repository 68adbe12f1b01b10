/*
 * Invoking an instance composes FAQScreen with the NavHostController it was built with.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.FAQScreen

internal class FAQDestination(
    private val navController: NavHostController
) {

    /**
     * Parameters follow the composable() content lambda that Navigation Compose defines.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        FAQScreen(navController)
    }
}
