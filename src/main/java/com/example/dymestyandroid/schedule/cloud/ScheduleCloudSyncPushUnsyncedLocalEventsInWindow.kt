/*
 * Flushes pending schedule ops, logs any failure through logIfNotCancelled, and returns the caught
 * result instead of throwing.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

/** flush 待处理 ops；失败时记录日志并返回失败结果。 */
internal suspend fun pushUnsyncedLocalEventsInWindowFlush(
  context: Context
): Result<ScheduleCloudSync.PendingFlushResult> {
  val prefs = schedulePrefs(context)
  val r = runCatching { ScheduleCloudSync.flushPendingOps(context, prefs) }
  r.onFailure { err ->
    logIfNotCancelled("pushUnsyncedLocalEventsInWindow flush failed", err)
  }
  return r
}
