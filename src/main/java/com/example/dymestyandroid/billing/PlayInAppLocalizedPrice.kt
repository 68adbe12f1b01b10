package com.example.dymestyandroid.billing

/** In-app (non-subscription) product offer with its offer token and fiat price. */
data class PlayInAppLocalizedPrice(
    val playProductId: String,
    val offerToken: String,
    val formattedPrice: String,
    val currencyCode: String,
)
