/*
 * After a local event is edited, this builds an upsert for it, queues it, and pushes the queue at
 * once when a token is present.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import com.example.dymestyandroid.api.TokenManager

/** 编辑保存后：build 返回 null 则不入队；否则入队，token 在位则立即推。返回服务端拒绝的文案列表。 */
internal suspend fun markDirtyAfterEdit(context: Context, eventId: Long): List<String> {
    val prefs = schedulePrefs(context)
    try {
        val pair = ScheduleCloudSync.buildUpsertForAndroidEvent(context, eventId, prefs, forceDirty = false)
            ?: return prefs.takeAllPushRejectedMessages()
        ScheduleCloudSync.enqueuePendingOp(context, prefs, pair.second, eventId)
        // Without a token, the op stays queued for a later flush.
        if (TokenManager.hasToken()) {
            ScheduleCloudSync.flushPendingOps(context, prefs)
        }
    } catch (e: Throwable) {
        // Errors are only logged, so the caller still receives the rejection messages.
        logIfNotCancelled("enqueue/flush edit failed eventId=$eventId", e)
    }
    return prefs.takeAllPushRejectedMessages()
}
