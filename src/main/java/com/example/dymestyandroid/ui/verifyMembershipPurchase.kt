/*
 * Checks a billing purchase against the stored user and shows the outcome in the UI. On success it
 * navigates and dismisses; a failed result or a thrown exception shows a toast. Every UI call is
 * switched to the main dispatcher.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.navigation.NavHostController

import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.billing.SubscriptionPurchaseHelper
import com.example.dymestyandroid.billing.SubscriptionSku
import com.example.dymestyandroid.storage.UserPrefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

internal suspend fun verifyMembershipPurchase(
    ctx: Context,
    purchase: Purchase,
    selectedSku: SubscriptionSku,
    navController: NavHostController?,
    onDismissRequest: () -> Unit
) {
    try {
        val currentUser = UserPrefs.loadUser(ctx)
        val userId = currentUser?.id
        // With no stored user id, nothing is sent for verification and only a toast is shown.
        if (userId == null) {
            withContext(Dispatchers.Main) { showNotLoggedInToast(ctx) }
            return
        }
        // Verification uses the chosen SKU's base plan id alongside the purchase itself.
        val result = SubscriptionPurchaseHelper.completeSubscriptionPurchase(
            ctx,
            userId,
            purchase,
            selectedSku.basePlanId
        )
        if (result.isSuccess) {
            withContext(Dispatchers.Main) {
                navigateAfterMembershipPurchase(navController, onDismissRequest)
            }
        } else {
            withContext(Dispatchers.Main) {
                showVerifyFailedToast(ctx, result.exceptionOrNull())
            }
        }
    } catch (e: Exception) {
        // Thrown exceptions are logged before the toast, while a failure returned inside the
        // result is not logged.
        Timber.tag("MembershipBottomSheet").e(e, "subscription verify error")
        withContext(Dispatchers.Main) {
            showVerifyErrorToast(ctx, e)
        }
    }
}
