/*
 * After a registration state update, leaves the auth flow once success is reported and clears the
 * auth screens from the back stack.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.example.dymestyandroid.personal.PersonalConfigHelper
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.state.RegisterUiState

private fun registerScreenNavigation(
    mode: Int,
    ctx: Context,
    navController: NavController,
    ui: State<RegisterUiState>
) {
    // On success navigate out and remove auth screens from backstack.
    if (ui.value.success) {
        // Mode 0 first applies the server's personal configs, then goes to the destination
        // UserPrefs picks from profileCompleted, with a missing user treated as 0.
        if (mode == 0) {
            // Sync personal configs from server response
            PersonalConfigHelper.syncFromServer(
                ctx,
                ui.value.registeredUser?.personalConfigs ?: emptyList()
            )
            navController.navigate(UserPrefs.postAuthDestination(ui.value.registeredUser?.profileCompleted ?: 0)) {
                // An inclusive pop removes login and everything above it, so back does not return
                // to auth screens.
                popUpTo("login") {
                    inclusive = true
                }
            }
        } else {
            // Other modes go straight to main and pop only register.
            navController.navigate("main") {
                popUpTo("register") { inclusive = true }
            }
        }
    }
}
