/*
 * Asks the server for current versions of the given client sync ids in the window, and returns the
 * ids it reports as deleted.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

/** 刷新 baseVersion，返回服务端已删除的 clientSyncId；失败时返回空集。 */
internal suspend fun alreadyDeletedOnServer(
    context: Context,
    prefs: ScheduleUserCloudPrefs,
    clientSyncIdSet: Set<String>,
    winStart: Long,
    winEnd: Long,
): Set<String> = try {
    ScheduleCloudSync.refreshServerVersionsForClientSyncIds(context, prefs, clientSyncIdSet, winStart, winEnd)
} catch (e: Throwable) {
    logIfNotCancelled("refresh delete baseVersion failed", e)
    // On any failure, no id is treated as already deleted on the server.
    emptySet()
}
