/*
 * Verifies a Play subscription purchase for the stored user and switches to the main thread for
 * every UI outcome: navigation on success, or a toast on failure, missing login or a thrown
 * exception.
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

internal suspend fun verifySubscriptionPurchase(
    ctx: Context,
    p: Purchase,
    selectedSku: SubscriptionSku,
    navController: NavHostController,
) {
    try {
        val userId = UserPrefs.loadUser(ctx)?.id
        // Without a stored user id, the purchase is never sent for verification.
        if (userId == null) {
            // Toasts and navigation must run on the main thread, whichever dispatcher calls this
            // function.
            withContext(Dispatchers.Main) {
                showUserNotLoggedIn(ctx)
            }
            return
        }
        val verifyResultNoEmit = SubscriptionPurchaseHelper.completeSubscriptionPurchase(
            ctx,
            userId,
            p,
            selectedSku.basePlanId,
        )
        if (verifyResultNoEmit.isSuccess) {
            withContext(Dispatchers.Main) {
                navigateAfterPurchase(navController)
            }
        } else {
            withContext(Dispatchers.Main) {
                showVerifyFailure(ctx, verifyResultNoEmit)
            }
        }
    } catch (e: Exception) {
        // Any Exception from loading the user or from verification is logged here before it is
        // shown.
        Timber.tag("MembershipScreen").e(e, "subscription verify error")
        withContext(Dispatchers.Main) {
            showVerifyError(ctx, e)
        }
    }
}
