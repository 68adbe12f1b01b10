/*
 * Refreshes the user's record time through MembershipRefreshGate, passing false as its first
 * argument. The fetch block yields response.data when the response code is 200 and null for any
 * other code.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.utils.MembershipRefreshGate

private suspend fun refreshRecordTime(): MembershipRefreshGate.Outcome {
    return MembershipRefreshGate.refresh(false) {
        val response = handle(ApiProvider.service.getUserRecordTime())
        if (response.code == 200) {
            response.data
        } else {
            null
        }
    }
}
