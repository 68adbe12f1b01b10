/*
 * Holds a membership's tier, active period and renewal settings as decoded from JSON.
 */
package com.example.dymestyandroid.api

data class MembershipStatusResponse(
    val tier: String? = null,
    val activeFrom: String?,
    val activeUntil: String?,
    val autoRenew: Boolean,
    val renewPlanCode: String?,
    val lastOrderId: String?,
    val sourcePlatform: String?
)
