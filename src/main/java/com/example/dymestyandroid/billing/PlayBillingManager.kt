package com.example.dymestyandroid.billing

import android.app.Activity
import android.content.Context
import timber.log.Timber

/**
 * Runs one Play subscription purchase to its end as a single suspend call, through
 * SubscriptionPurchaseHelper.purchaseProduct: the purchase and, once Play reports it, the server
 * verify. Only a purchase the server has verified counts as ok.
 */
object PlayBillingManager {
    private const val TAG = "PlayBillingManager"

    /** ok with no message on success; a cancelled purchase is not ok and carries no message. */
    data class BillingResult(
        val ok: Boolean,
        val errorMessage: String? = null,
    )

    /**
     * [sku] is a price key (see playPriceKey) or a bare Play product id, which buys that product's
     * monthly base plan. With [isProSelected] the PRO product is bought in the same period.
     */
    fun resolveSku(sku: String, isProSelected: Boolean): SubscriptionSku? {
        val key = sku.trim()
        val all = SubscriptionPlan.entries.flatMap { plan -> YearOrMonth.entries.map { plan.toSku(it) } }
        val found = all.firstOrNull { playPriceKey(it) == key }
            ?: all.firstOrNull { it.playProductId == key }
            ?: return null
        return if (isProSelected && found.plan != SubscriptionPlan.PRO) {
            SubscriptionPlan.PRO.toSku(found.period)
        } else {
            found
        }
    }

    suspend fun startBillingResult(
        context: Context,
        activity: Activity,
        sku: String,
        isProSelected: Boolean,
    ): BillingResult {
        val selectedSku = resolveSku(sku, isProSelected)
            ?: return BillingResult(ok = false, errorMessage = "Unknown subscription product: $sku")
        Timber.tag(TAG).d("%s", "startBillingResult sku=$sku -> ${selectedSku.playProductId}/${selectedSku.basePlanId}")
        var outcome: SubscriptionPurchaseHelper.PurchaseResult = SubscriptionPurchaseHelper.PurchaseResult.Cancelled
        SubscriptionPurchaseHelper.purchaseProduct(activity, selectedSku, null) { outcome = it }
        return when (val result = outcome) {
            is SubscriptionPurchaseHelper.PurchaseResult.Success -> BillingResult(ok = true)
            is SubscriptionPurchaseHelper.PurchaseResult.Cancelled -> BillingResult(ok = false)
            // Pending is not paid yet, so nothing was verified.
            is SubscriptionPurchaseHelper.PurchaseResult.Pending ->
                BillingResult(ok = false, errorMessage = "Purchase is pending")
            is SubscriptionPurchaseHelper.PurchaseResult.Error -> BillingResult(ok = false, errorMessage = result.message)
        }
    }
}
