/*
 * Completes membership purchase navigation with false when a controller exists, then always
 * invokes the dismiss callback.
 */
package com.example.dymestyandroid.ui

import androidx.navigation.NavHostController

internal fun finishPurchaseNavigation(
    navController: NavHostController?,
    onDismissRequest: () -> Unit,
) {
    navController?.let { completeMembershipPurchaseNavigation(it, false) }
    onDismissRequest()
}
