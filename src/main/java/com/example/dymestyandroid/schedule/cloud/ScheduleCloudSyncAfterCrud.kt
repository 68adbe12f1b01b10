/*
 * After a schedule create, update or delete, this pushes the queued local ops, then pulls the
 * server schedule for the winStart..winEnd window. It returns the push-rejection messages held in
 * prefs. Each step catches its own error, so a failed push still lets the pull run; a cancellation
 * is rethrown and ends the work.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import com.example.dymestyandroid.diag.ScheduleOpLog
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException

/**
 * 先推再拉，返回服务端拒绝的文案列表。
 */
internal suspend fun afterCrudSync(
    context: Context,
    date: LocalDate,
    winStart: Long,
    winEnd: Long,
): List<String> {
    val prefs = schedulePrefs(context)
    val flushOk =
        try {
            ScheduleCloudSync.flushPendingOps(context, prefs)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logIfNotCancelled("flush pending ops after crud failed", e)
            false
        }
    val syncOk =
        try {
            ScheduleCloudSync.pullUserScheduleSync(context, winStart, winEnd)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logIfNotCancelled("sync after crud failed", e)
            false
        }
    // This is read after both steps so that rejections from the flush are included, whatever the
    // outcome.
    val rejected = prefs.takeAllPushRejectedMessages()
    // If either step failed, the outcome is fail even when rejections exist.
    val outcome = when {
        flushOk && syncOk -> if (rejected.isNotEmpty()) "rejected" else "ok"
        else -> "fail"
    }
    ScheduleOpLog.log(context, "sync", outcome, "cloud", extra = "date=$date rejected=${rejected.size}")
    return rejected
}
