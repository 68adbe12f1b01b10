/*
 * Starts three requests at once in the caller's scope: the record time overview through the
 * refresh gate, the subscription list, and usage page 1 of size 20. It then awaits them in that
 * order and writes each result into its Compose state. A subscription or usage call that throws
 * becomes null and leaves its state untouched, as does a non-200 code. Any overview it shows, even
 * one read from the cache, is saved back to the cache.
 */
package com.example.dymestyandroid.ui

import android.content.Context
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

/**
 * Loads the record time overview, subscriptions and usage page concurrently.
 * When the overview refresh is skipped, falls back to [MembershipStatusCache].
 */
suspend fun CoroutineScope.loadMembershipDetail(
    ctx: Context,
    uid: Long,
    recordTimeInfo: androidx.compose.runtime.MutableState<UserRecordTimeData?>,
    subscriptionList: androidx.compose.runtime.MutableState<List<UserVipSubscription>>,
    usagePage: androidx.compose.runtime.MutableState<IPage<UserRecordingUsage>?>,
) {
    val timeDef = async {
        MembershipRefreshGate.refreshTimeOverview {
            handle(ApiProvider.service.userRecordTimeInfo())
        }
    }
    val subDef = async {
        runCatching {
            handle(ApiProvider.service.userVipSubscriptionList())
        }.getOrNull()
    }
    val usageDef = async {
        runCatching {
            handle(ApiProvider.service.userRecordingUsageList(UserRecordingUsageListReq(1, 20)))
        }.getOrNull()
    }
    // Awaiting the overview first holds back the other two state writes until it finishes, though
    // all three requests are already running.
    val timeOutcome = timeDef.await()
    val timeApi = timeOutcome.data
    // The cache is read only when the gate reports a skip; a call that ran but gave null data
    // leaves recordTimeInfo as it was.
    val effectiveTime = timeApi
        ?: if (timeOutcome.skipped) MembershipStatusCache.load(ctx, uid) else null
    if (effectiveTime != null) {
        recordTimeInfo.value = effectiveTime
        MembershipStatusCache.save(ctx, uid, effectiveTime)
        Timber.tag("MembershipDetail").d(
            "%s",
            "overview refreshed tier=${effectiveTime.tier} networkCalled=${timeOutcome.networkCalled} skipped=${timeOutcome.skipped}",
        )
    }
    val subResp = subDef.await()
    if (subResp != null && subResp.code == 200) {
        // A 200 response with null data clears the list instead of keeping the previous entries.
        subscriptionList.value = subResp.data ?: emptyList()
    }
    val usageResp = usageDef.await()
    if (usageResp != null && usageResp.code == 200) {
        usagePage.value = usageResp.data
    }
}
