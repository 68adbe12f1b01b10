/*
 * Immutable value holder for the fields of a subscription verification request.
 */
package com.example.dymestyandroid.api

/**
 * Only platform, environment and productId are required; the other fields default to null when
 * omitted.
 */
data class VerifySubscriptionRequest(
    val platform: String,
    val environment: String,
    val productId: String,
    val basePlanId: String? = null,
    val purchaseToken: String? = null,
    val orderId: String? = null,
    val receipt: String? = null,
    val transactionId: String? = null
)
