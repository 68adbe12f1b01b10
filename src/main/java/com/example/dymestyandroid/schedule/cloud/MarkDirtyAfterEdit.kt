/*
 * Turns one local event edit into a queued cloud op and reports any push rejections.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

import com.example.dymestyandroid.api.TokenManager

/**
 * 編輯一筆 Android 事件後：寫入 pending，有 token 時推送雲端。
 *
 * @return 雲端拒絕推送的訊息列表；若無拒絕為空 list。
 */
internal suspend fun markDirtyAfterEdit(context: Context, eventId: Long): List<String> {
    val prefs = schedulePrefs(context)
    runCatching {
        // A null build result leaves the block early, so nothing is queued or flushed.
        val info = ScheduleCloudSync.buildUpsertForAndroidEvent(context, eventId, prefs, false) ?: return@runCatching
        val (_, op) = info
        ScheduleCloudSync.enqueuePendingOp(context, prefs, op, eventId)
        // Without a token, the op stays queued for a later flush.
        if (TokenManager.hasToken()) ScheduleCloudSync.flushPendingOps(context, prefs)
    }
        .onFailure { logIfNotCancelled("enqueue/flush edit failed eventId=$eventId", it) }
    // This runs whether or not the block above failed.
    return prefs.takeAllPushRejectedMessages()
}
