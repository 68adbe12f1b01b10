package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.UserRecordTimeData

/**
 * Call from a coroutine; nothing is caught here, so service exceptions reach the caller.
 */
suspend fun fetchUserRecordTime(): ApiResponse<UserRecordTimeData> {
    return ApiProvider.service.getUserRecordTime()
}
