/*
 * Holds the old purchase and mode needed to replace a subscription.
 */
package com.example.dymestyandroid.billing

data class SubscriptionUpdateContext(
    val oldPurchaseToken: String,
    val replacementMode: Int,
    val reason: String,
    val oldProductId: String? = null
)
