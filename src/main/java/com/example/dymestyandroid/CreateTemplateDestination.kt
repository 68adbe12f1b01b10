/*
 * Builds the navigation content that shows the template creation screen, giving it only the
 * navigation controller and reading no route arguments.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.CreateTemplateScreen

internal class CreateTemplateDestination(
    private val navController: NavHostController
) {
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        CreateTemplateScreen(navController)
    }
}
