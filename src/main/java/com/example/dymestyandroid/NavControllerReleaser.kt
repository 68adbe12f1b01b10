package com.example.dymestyandroid

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavHostController

/**
 * Releases [NavControllerHolder] when the nav graph leaves composition,
 * but only if the holder still points at this controller.
 */
class NavControllerReleaser(
    private val navController: NavHostController
) : DisposableEffectResult {
    override fun dispose() {
        // Compare by identity, because a newer controller may already be registered here and
        // clearing it would drop that one.
        if (NavControllerHolder.navController === navController) {
            NavControllerHolder.navController = null
        }
    }
}
