/*
 * Starts a Google Play subscription purchase for a selected SKU. It either replaces an existing
 * subscription, refuses a duplicate, or opens a fresh purchase. A new BillingManager connects and
 * queries the current purchases, and every decision runs inside that query's callback. Results
 * reach the caller only through the onPurchased and onError lambdas. The second overload serves
 * callers that know only a tier string.
 */
package com.example.dymestyandroid.billing

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.example.dymestyandroid.api.UserRecordTimeData
import timber.log.Timber

private const val TAG = "MembershipPurchase"

fun launchMembershipPurchase(
    activity: Activity,
    selectedSku: SubscriptionSku,
    membershipRecord: UserRecordTimeData?,
    serverTimeMs: Long?,
    onPurchased: (Purchase) -> Unit,
    onError: (String) -> Unit,
    legacyTier: String? = null,
) {
    // Computed once before connecting. It compares the record's activeUntil with serverTimeMs, or
    // with the device clock when that is null, and a null record gives false.
    val membershipActive = MembershipState.isActive(membershipRecord, serverTimeMs)
    Timber.tag(TAG).d(
        "%s",
        "launchMembershipPurchase " +
            "playProductId=${selectedSku.playProductId}, " +
            "basePlanId=${selectedSku.basePlanId}, " +
            "membershipActive=$membershipActive " +
            "tier=${membershipRecord?.tier} " +
            "packageType=${membershipRecord?.packageType} " +
            "activeUntil=${membershipRecord?.activeUntil}",
    )

    // A new BillingManager is built on every call, and its listener only forwards purchase and
    // error events to the caller's lambdas.
    val billingManager = BillingManager(
        activity,
        object : BillingManager.BillingListener {
            override fun onPurchased(purchase: Purchase) {
                onPurchased(purchase)
            }

            override fun onPurchaseError(error: String) {
                onError(error)
            }
        },
    )

    // Purchases are queried from inside the startConnection callback, so no query is issued until
    // BillingManager invokes it.
    billingManager.startConnection {
        billingManager.queryPurchases { allPurchases ->
            val purchasedSubscriptions = allPurchases.purchasedSubscriptionsOnly()
            Timber.tag(TAG).d(
                "%s",
                "queryPurchases purchasedCount=${purchasedSubscriptions.size} " +
                    "products=${purchasedSubscriptions.flatMap { it.products }} " +
                    "states=${purchasedSubscriptions.map { it.purchaseState }}",
            )

            // Receives the unfiltered purchase list. A non-null result means an existing
            // subscription is replaced instead of a new one being bought.
            val updateContext = resolveUpdateContext(
                purchases = allPurchases,
                selectedSku = selectedSku,
                membershipRecord = membershipRecord,
                serverTimeMs = serverTimeMs,
            )

            if (updateContext != null) {
                Timber.tag(TAG).d(
                    "%s",
                    "Subscription update: reason=${updateContext.reason}, " +
                        "oldProductId=${updateContext.oldProductId}, " +
                        "newProductId=${selectedSku.playProductId}, " +
                        "replacementMode=${updateContext.replacementMode}, " +
                        "oldPurchaseToken=${updateContext.oldPurchaseToken.take(12)}...",
                )
                billingManager.launchPurchase(
                    activity = activity,
                    playProductId = selectedSku.playProductId,
                    basePlanId = selectedSku.basePlanId,
                    oldPurchaseToken = updateContext.oldPurchaseToken,
                    oldProductId = updateContext.oldProductId,
                    replacementMode = updateContext.replacementMode,
                )
                // Returning here keeps the new-purchase launch below from also running.
                return@queryPurchases
            }

            val targetActive = findActivePurchase(purchasedSubscriptions, selectedSku.playProductId)
            // The refusal checks below run only when a usable purchase of the selected product
            // already exists. Otherwise control falls straight through to a new purchase.
            if (targetActive.isUsableForSubscriptionUpdate()) {
                // Refuses only when the backend record is active and its packageType maps to the
                // selected base plan. For example, packageType 4 matches a SKU whose trimmed
                // basePlanId equals the PRO monthly id.
                if (membershipActive &&
                    membershipRecord != null &&
                    MembershipState.isSameBasePlanAsCurrent(membershipRecord.packageType, selectedSku)
                ) {
                    onError("您已订阅该套餐，无需重复购买。")
                    return@queryPurchases
                }

                // For PRO, a usable VIP purchase that resolveUpdateContext did not turn into an
                // update is reported as an error instead of starting a separate subscription. The
                // VIP purchase is looked up by the VIP product id first, then through the helper.
                if (selectedSku.plan == SubscriptionPlan.PRO) {
                    val vipPurchase = findActivePurchase(
                        purchasedSubscriptions,
                        SubscriptionPlan.VIP.playProductId,
                    ) ?: SubscriptionPurchaseHelper.findVipPurchase(purchasedSubscriptions)
                    if (vipPurchase.isUsableForSubscriptionUpdate()) {
                        Timber.tag(TAG).e(
                            "%s",
                            "VIP PURCHASED exists but vip_to_pro update was not resolved; avoiding invalid new purchase",
                        )
                        onError("无法发起订阅升级，请稍后重试或前往 Google Play 订阅管理查看。")
                        return@queryPurchases
                    }
                }
            }

            Timber.tag(TAG).d("New subscription purchase flow (no SubscriptionUpdateParams)")
            billingManager.launchPurchase(
                activity = activity,
                playProductId = selectedSku.playProductId,
                basePlanId = selectedSku.basePlanId,
            )
        }
    }
}

/**
 * With a null record and null server time, membershipActive is always false, so the same-plan
 * refusal never triggers for these callers.
 */
fun launchMembershipPurchase(
    activity: Activity,
    selectedSku: SubscriptionSku,
    currentTier: String?,
    onPurchased: (Purchase) -> Unit,
    onError: (String) -> Unit,
) {
    launchMembershipPurchase(
        activity = activity,
        selectedSku = selectedSku,
        membershipRecord = null,
        serverTimeMs = null,
        onPurchased = onPurchased,
        onError = onError,
        legacyTier = currentTier,
    )
}
