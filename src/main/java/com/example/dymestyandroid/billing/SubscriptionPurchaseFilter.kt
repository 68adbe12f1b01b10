package com.example.dymestyandroid.billing

import com.android.billingclient.api.Purchase

/**
 * Purchase lists may include pending or otherwise unusable purchases.
 * Only [Purchase.PurchaseState.PURCHASED] may be used as the update base (duration change / upgrade).
 */
fun List<Purchase>.purchasedSubscriptionsOnly(): List<Purchase> =
    filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }

/**
 * A subscription update needs the old purchase's token, so a null receiver or a blank token gives
 * false.
 */
fun Purchase?.isUsableForSubscriptionUpdate(): Boolean =
    this != null &&
        purchaseState == Purchase.PurchaseState.PURCHASED &&
        !purchaseToken.isNullOrBlank()
