/*
 * A thin wrapper that adds failure logging around one cloud version refresh for a set of sync ids.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

/**
 * 先從雲端刷新這些 clientSyncId 的最新 version，回傳其結果 [Set]；失敗時回傳空集合。
 */
private suspend fun alreadyDeletedOnServer(
    ctx: Context,
    prefs: ScheduleUserCloudPrefs,
    syncIds: Set<String>,
    winStart: Long,
    winEnd: Long,
): Set<String> {
    // On failure, getOrNull yields null and orEmpty turns that into an empty set.
    return runCatching {
        ScheduleCloudSync.refreshServerVersionsForClientSyncIds(ctx, prefs, syncIds, winStart, winEnd)
    }
        .onFailure { logIfNotCancelled("refresh delete baseVersion failed", it) }
        .getOrNull()
        .orEmpty()
}
