/*
 * Renders RegisterScreen with the held NavHostController and an email read from the route
 * arguments.
 */
package com.example.dymestyandroid

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.dymestyandroid.ui.RegisterScreen

internal class RegisterDestination(
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Missing arguments or a missing "email" key yield an empty string.
        val email = backStackEntry.arguments?.getString("email").orEmpty()
        RegisterScreen(0, navController, Uri.decode(email))
    }
}
