/*
 * Describes one Play subscription offering and its plan and period.
 */
package com.example.dymestyandroid.billing

data class SubscriptionSku(
    val playProductId: String,
    val basePlanId: String,
    val plan: SubscriptionPlan,
    val period: YearOrMonth
)
