/*
 * Navigates to the main route on every emission, clearing the whole back stack first so that Back
 * cannot return to earlier screens.
 */
package com.example.dymestyandroid.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

class MainNavigationCollector(private val navController: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(v: Unit) {
        navController.navigate("main") { popUpTo(0) { inclusive = true } }
    }
}
