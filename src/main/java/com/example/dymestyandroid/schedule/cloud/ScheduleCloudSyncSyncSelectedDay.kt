/*
 * Pulls cloud schedule data for one time range, then drains push-rejection messages stored in the
 * schedule prefs.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

/**
 * Runs [ScheduleCloudSync.pullUserScheduleSync] for the given time range and returns the pending
 * push-rejected messages.
 */
internal suspend fun syncSelectedDay(
  context: Context,
  startMs: Long,
  endMs: Long,
): List<String> {
  val prefs = schedulePrefs(context)
  // A failed pull is caught so the stored rejection messages are still returned.
  try {
    ScheduleCloudSync.pullUserScheduleSync(context, startMs, endMs)
  } catch (e: Throwable) {
    logIfNotCancelled("sync selected day failed", e)
  }
  return prefs.takeAllPushRejectedMessages()
}
