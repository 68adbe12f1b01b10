/*
 * Fetches the user's VIP subscription list through handle. Any exception thrown by the request or
 * by handle becomes a null result instead of reaching the caller.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserVipSubscription
import com.example.dymestyandroid.api.handle

private suspend fun fetchSubscriptions(): ApiResponse<List<UserVipSubscription>>? {
    return runCatching {
        handle(ApiProvider.service.getUserVipSubscriptionList())
    }.getOrNull()
}
