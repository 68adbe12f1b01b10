/*
 * Writes freshly queried Play prices into Compose state.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.billing.PlayLocalizedPrice
import com.example.dymestyandroid.billing.queryAndCachePlaySubscriptionDetails

/** 强制刷新 Play 订阅详情，并把本地化价格写入状态。 */
internal suspend fun queryPlayPricesIntoState(
    context: Context,
    currencyCodeState: MutableState<Map<String, PlayLocalizedPrice>>,
) {
    // The assignment replaces the whole map instead of merging, so prices absent from the new
    // query vanish from state.
    currencyCodeState.value = queryAndCachePlaySubscriptionDetails(context, true)
}
