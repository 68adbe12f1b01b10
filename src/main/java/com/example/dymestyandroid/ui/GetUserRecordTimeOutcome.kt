/*
 * Fetches the user's record-time data through the API. The server time is stored in the shared ref
 * before the code check, so the ref is updated even when a non-200 response throws.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.handle
import kotlin.jvm.internal.Ref

/**
 * 拉取服务端 record-time 并记录返回的服务端时间；code 非 200 时抛错。
 */
suspend fun getUserRecordTimeOutcome(
    lastServerTime: Ref.ObjectRef<Long?>,
): UserRecordTimeData? {
    val data = handle(ApiProvider.service.getUserRecordTime())
    lastServerTime.element = data.serverTime
    if (data.code != 200) {
        throw IllegalStateException(data.message ?: "getUserRecordTime failed")
    }
    return data.data
}
