/*
 * Fetches user record time two ways: a private overload passes the response through handle and
 * throws on non-200 codes, while the public one returns the raw response.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.handle
import kotlin.jvm.internal.Ref

private suspend fun fetchUserRecordTime(
    lastServerTime: Ref.ObjectRef<Long?>
): UserRecordTimeData? {
    val response = handle(ApiProvider.service.getUserRecordTime())
    // Server time is stored before the code check, so the caller still sees it when the call
    // fails.
    lastServerTime.element = response.serverTime
    if (response.code != 200) {
        throw IllegalStateException(response.message ?: "getUserRecordTime failed")
    }
    return response.data
}

suspend fun fetchUserRecordTime(): ApiResponse<UserRecordTimeData> {
    return ApiProvider.service.getUserRecordTime()
}
