/*
 * Builds the navigation content that shows the template configuration screen, giving it only the
 * navigation controller and reading no route arguments.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.TemplateConfigScreen

internal class TemplateConfigDestination(
    private val navController: NavHostController
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        TemplateConfigScreen(navController)
    }
}
