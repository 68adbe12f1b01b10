/*
 * Holds one subscription base plan's offer token and Play-formatted price, including the amount in
 * micros.
 */
package com.example.dymestyandroid.billing

data class PlayLocalizedPrice(
    val playProductId: String,
    val basePlanId: String,
    val offerToken: String,
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val currencyCode: String,
)
