/*
 * Hands post-purchase navigation to the shared membership purchase completion routine.
 */
package com.example.dymestyandroid.ui

import androidx.navigation.NavHostController

internal fun navigateAfterPurchase(navController: NavHostController) {
    completeMembershipPurchaseNavigation(navController)
}
