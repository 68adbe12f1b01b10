package com.example.dymestyandroid.billing

/** A plan together with its billing period, as picked in the membership sheet. */
data class SubscriptionCombo(
    val plan: SubscriptionPlan,
    val month: YearOrMonth,
)
