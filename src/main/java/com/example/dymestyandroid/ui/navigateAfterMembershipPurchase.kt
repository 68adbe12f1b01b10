/*
 * Ends the purchase flow: it navigates only when a controller exists, then always calls the
 * dismiss callback.
 */
package com.example.dymestyandroid.ui

import androidx.navigation.NavHostController

internal fun navigateAfterMembershipPurchase(
    navController: NavHostController?,
    onDismissRequest: () -> Unit
) {
    navController?.let { completeMembershipPurchaseNavigation(it, false) }
    onDismissRequest()
}
