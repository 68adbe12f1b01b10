/*
 * Loads a user's membership overview, VIP subscriptions and recording usage at the same time, then
 * writes each result into its own Compose state. The overview falls back to a per-user cache when
 * the gate skipped the network. Any overview that is found is saved back to that cache. A
 * subscription or usage call that throws or returns a non-200 code leaves its state as it was.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.IPage
import com.example.dymestyandroid.api.UserRecordTimeData
import com.example.dymestyandroid.api.UserRecordingUsage
import com.example.dymestyandroid.api.UserRecordingUsageListReq
import com.example.dymestyandroid.api.UserVipSubscription
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.storage.MembershipStatusCache
import com.example.dymestyandroid.utils.MembershipRefreshGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import timber.log.Timber

internal suspend fun CoroutineScope.loadMembershipDetail(
    ctx: Context,
    uid: Long,
    recordTimeInfo: MutableState<UserRecordTimeData?>,
    subscriptionList: MutableState<List<UserVipSubscription>>,
    usagePage: MutableState<IPage<UserRecordingUsage>?>,
) {
    // All three requests start before any await, so they run in parallel in the caller's scope.
    val timeDeferred = async { MembershipRefreshGate.loadOverview(ctx, byUser = false) }
    val subsDeferred = async {
        // runCatching turns a thrown failure into null, which skips the state update further down.
        runCatching { ApiProvider.service.getUserVipSubscriptionList().handle() }.getOrNull()
    }
    val usageDeferred = async {
        runCatching {
            ApiProvider.service.userRecordingUsageList(
                UserRecordingUsageListReq(1, 20),
            ).handle()
        }.getOrNull()
    }
    val timeOutcome = timeDeferred.await()
    // The cache is read only when no data came back and the outcome was skipped. A null result
    // without a skip gives null and leaves recordTimeInfo untouched.
    val timeData = timeOutcome.data ?: if (timeOutcome.skipped) {
        MembershipStatusCache.load(ctx, uid)
    } else {
        null
    }
    if (timeData != null) {
        recordTimeInfo.value = timeData
        MembershipStatusCache.save(ctx, uid, timeData)
        Timber.tag("MembershipDetail").d(
            "%s",
            "overview refreshed tier=${timeData.tier} networkCalled=${timeOutcome.networkCalled}" +
                " skipped=${timeOutcome.skipped}",
        )
    }
    subsDeferred.await()?.let { resp ->
        if (resp.code == 200) {
            // A 200 response with null data clears the list to empty.
            subscriptionList.value = resp.data ?: emptyList()
        }
    }
    usageDeferred.await()?.let { resp ->
        if (resp.code == 200) {
            // Here a 200 response with null data does set usagePage to null.
            usagePage.value = resp.data
        }
    }
}
