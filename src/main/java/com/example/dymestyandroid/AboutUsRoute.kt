/*
 * Wraps the about-us screen as a navigation destination: invoke renders AboutUsScreen with the
 * controller given at construction and never reads the back-stack entry.
 */
package com.example.dymestyandroid

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.dymestyandroid.ui.AboutUsScreen

class AboutUsRoute(private val navController: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        AboutUsScreen(navController)
    }
}
