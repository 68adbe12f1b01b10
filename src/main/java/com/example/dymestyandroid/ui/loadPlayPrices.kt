/*
 * Fetches localized subscription prices through the billing layer and publishes them into Compose
 * state for the UI.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.queryAndCachePlaySubscriptionDetails

internal suspend fun loadPlayPrices(
    ctx: Context,
    playPrices: MutableState<Map<String, PlayLocalizedPrice>>,
) {
    val prices = queryAndCachePlaySubscriptionDetails(
        ctx,
        true,
    )
    // Writing the state value makes composables that read it recompose.
    playPrices.value = prices
}
