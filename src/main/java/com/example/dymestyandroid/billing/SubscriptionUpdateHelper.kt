/*
 * Decides whether buying a chosen subscription SKU should replace an existing Google Play
 * purchase, and if so with which old token and replacement mode. resolveUpdateContext narrows the
 * purchases to purchased subscriptions and then tests, in order: nothing purchased, same base plan
 * as an active server membership, a VIP-to-PRO upgrade, an inactive server membership, and finally
 * a base-plan switch on the same product. A null result means the caller should make a fresh
 * purchase. The isSubscriptionUpdate overloads only test for a non-null context.
 * queryActiveSubscriptionPurchases supplies the purchase list by opening a billing connection and
 * suspending until the query answers.
 */
package com.example.dymestyandroid.billing

import android.content.Context
import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.api.UserRecordTimeData
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import timber.log.Timber

private const val TAG = "SubscriptionUpdate"

/**
 * Both sides are trimmed, so stray whitespace still matches; returns the first purchased
 * subscription listing the id, or null.
 */
fun findActivePurchase(purchases: List<Purchase>, playProductId: String): Purchase? {
    val target = playProductId.trim()
    return purchases.purchasedSubscriptionsOnly()
        .firstOrNull { purchase ->
            purchase.products.any { it.trim() == target }
        }
}

fun isSubscriptionUpdate(
    purchases: List<Purchase>,
    selectedSku: SubscriptionSku,
    membershipRecord: UserRecordTimeData?,
    serverTimeMs: Long?
): Boolean {
    return resolveUpdateContext(purchases, selectedSku, membershipRecord, serverTimeMs) != null
}

/**
 * Resolves with no membership record and no server time; currentTier is not read.
 */
fun isSubscriptionUpdate(
    purchases: List<Purchase>,
    selectedSku: SubscriptionSku,
    currentTier: String?
): Boolean {
    return resolveUpdateContext(purchases, selectedSku, membershipRecord = null, serverTimeMs = null) != null
}

fun resolveUpdateContext(
    purchases: List<Purchase>,
    selectedSku: SubscriptionSku,
    membershipRecord: UserRecordTimeData?,
    serverTimeMs: Long?
): SubscriptionUpdateContext? {
    // Every later lookup uses this filtered list, so an unpurchased entry can never supply the old
    // token.
    val active = purchases.purchasedSubscriptionsOnly()
    Timber.tag(TAG).d(
        "%s",
        "resolveUpdateContext: purchasedCount=${active.size} " +
            "products=${active.flatMap { it.products }} " +
            "selected=${selectedSku.playProductId}/${selectedSku.basePlanId}"
    )
    if (active.isEmpty()) {
        Timber.tag(TAG).d("resolveUpdateContext: no PURCHASED subscriptions → new purchase")
        return null
    }

    // Maps the server package type to a base plan id for comparison with the trimmed selected base
    // plan.
    val membershipBasePlanId = MembershipState.basePlanIdForPackageType(membershipRecord?.packageType)
    if (membershipBasePlanId == selectedSku.basePlanId.trim() &&
        MembershipState.isActive(membershipRecord, serverTimeMs)
    ) {
        Timber.tag(TAG).d(
            "resolveUpdateContext: skip same basePlan=$membershipBasePlanId (active membership)"
        )
        return null
    }

    // Runs before the server-activity check, so a VIP-to-PRO upgrade is returned even when the
    // server reports the membership inactive; falls back to the helper lookup when no purchase
    // carries the VIP product id.
    if (selectedSku.plan == SubscriptionPlan.PRO) {
        val activeVip = findActivePurchase(active, SubscriptionPlan.VIP.playProductId)
            ?: SubscriptionPurchaseHelper.findVipPurchase(active)
        if (activeVip.isUsableForSubscriptionUpdate()) {
            Timber.tag(TAG).d("resolveUpdateContext: vip_to_pro (GP PURCHASED VIP token found)")
            // The non-null assertions rely on the usability check just above.
            return SubscriptionUpdateContext(
                oldPurchaseToken = activeVip!!.purchaseToken!!.trim(),
                // Play Billing replacement mode value
                replacementMode = 1,
                reason = "vip_to_pro",
                oldProductId = SubscriptionPlan.VIP.playProductId
            )
        }
    }

    // Only a base-plan switch on the same product remains, and it requires an active server
    // membership.
    if (!MembershipState.isActive(membershipRecord, serverTimeMs)) {
        Timber.tag(TAG).d("resolveUpdateContext: server inactive → skip base_plan_switch → new purchase")
        return null
    }

    val purchase = findActivePurchase(active, selectedSku.playProductId)
    if (purchase.isUsableForSubscriptionUpdate()) {
        // Reselecting the plan the membership already maps to leaves nothing to replace, so it
        // becomes no update.
        if (membershipBasePlanId == selectedSku.basePlanId.trim()) {
            Timber.tag(TAG).d(
                "resolveUpdateContext: skip same product+basePlan=${selectedSku.basePlanId}"
            )
            return null
        }
        val oldPurchaseToken = purchase!!.purchaseToken!!.trim()
        // Play Billing replacement mode values per target period
        val replacementMode = when (selectedSku.period) {
            YearOrMonth.Year -> 5
            YearOrMonth.Month -> 3
        }
        Timber.tag(TAG).d(
            "%s",
            "resolveUpdateContext: base_plan_switch target=${selectedSku.basePlanId} " +
                "replacementMode=$replacementMode"
        )
        return SubscriptionUpdateContext(
            oldPurchaseToken = oldPurchaseToken,
            replacementMode = replacementMode,
            reason = "base_plan_switch_${selectedSku.basePlanId}",
            oldProductId = selectedSku.playProductId
        )
    }

    Timber.tag(TAG).d("resolveUpdateContext: no applicable update → new purchase")
    return null
}

suspend fun queryActiveSubscriptionPurchases(context: Context): List<Purchase> =
    suspendCancellableCoroutine { cont ->
        val manager = BillingManager(
            context,
            object : BillingManager.BillingListener {
                // Purchase events are ignored because this manager exists only for the single
                // query.
                override fun onPurchased(purchase: Purchase) {}
                override fun onPurchaseError(error: String) {}
            }
        )
        manager.startConnection {
            manager.queryPurchases(object : BillingManager.QueryPurchasesCallback {
                override fun onResult(purchases: List<Purchase>) {
                    // A callback arriving after the caller was cancelled is dropped instead of
                    // resuming twice.
                    if (cont.isActive) {
                        cont.resume(purchases.purchasedSubscriptionsOnly())
                    }
                }
            })
        }
    }
