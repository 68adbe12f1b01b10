/*
 * Product verification request: platform, productId and environment must be given, and the token,
 * receipt, transaction id and quantity default to null.
 */
package com.example.dymestyandroid.api

data class VerifyProductRequest(
    val platform: String,
    val productId: String,
    val purchaseToken: String? = null,
    val receipt: String? = null,
    val transactionId: String? = null,
    val environment: String,
    val quantity: Int? = null
)
