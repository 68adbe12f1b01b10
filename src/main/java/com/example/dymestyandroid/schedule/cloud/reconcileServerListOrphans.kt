package com.example.dymestyandroid.schedule.cloud

import android.content.Context

/**
 * Reconcile locally mapped cloud ids for the [windowStartMs]..[windowEndMs] window with the server list.
 */
internal suspend fun reconcileServerListOrphans(
    context: Context,
    windowStartMs: Long,
    windowEndMs: Long,
) {
    val prefs = schedulePrefs(context)
    // The window bounds are passed on unchanged. This wrapper returns nothing, so rejected
    // messages are not drained here.
    ScheduleCloudSync.reconcileWindowMappingsWithServerList(context, prefs, windowStartMs, windowEndMs)
}
