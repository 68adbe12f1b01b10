/*
 * Flushes queued schedule ops, then pulls the cloud schedule for the given time window, and writes
 * one combined log entry. The pull runs even if the flush failed. Cancellation is rethrown; any
 * other failure is logged and only clears that step's success flag.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

import com.example.dymestyandroid.diag.ScheduleOpLog

import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException

private suspend fun afterCrudSync(
    context: Context,
    date: LocalDate,
    winStart: Long,
    winEnd: Long,
): List<String> {
    val prefs = schedulePrefs(context)
    val flushed = runCatching {
        ScheduleCloudSync.flushPendingOps(context, prefs)
    }.onFailure { if (it is CancellationException) throw it }
        .onFailure { logIfNotCancelled("flush pending ops after crud failed", it) }.isSuccess
    val sync = runCatching {
        ScheduleCloudSync.pullUserScheduleSync(context, winStart, winEnd)
    }.onFailure { if (it is CancellationException) throw it }
        .onFailure { logIfNotCancelled("sync after crud failed", it) }.isSuccess
    val rejected = prefs.takeAllPushRejectedMessages()
    // The status is "fail" if either step failed, otherwise "rejected" when any push was rejected,
    // else "ok".
    ScheduleOpLog.log(
        context,
        "sync",
        if (flushed && sync) { if (rejected.isNotEmpty()) "rejected" else "ok" } else "fail",
        "cloud",
        detail = "date=$date rejected=${rejected.size}",
    )
    return rejected
}
