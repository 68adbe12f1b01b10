/*
 * Pairs a product ID with a purchase token as a request body.
 */
package com.example.dymestyandroid.api

data class AcknowledgeSubscriptionRequest(val productId: String, val purchaseToken: String)
