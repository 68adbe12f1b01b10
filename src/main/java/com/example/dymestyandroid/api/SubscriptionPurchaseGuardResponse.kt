/*
 * Reports whether subscribing is allowed, the membership state and tier, and an optional end time
 * and blocking platform.
 */
package com.example.dymestyandroid.api

data class SubscriptionPurchaseGuardResponse(
    val canSubscribe: Boolean,
    val hasActiveMembership: Boolean,
    val tier: String,
    val activeUntil: String? = null,
    val blockingPlatform: String? = null
)
