/*
 * Reconciles cloud-mapped events found in the given months: ids are kept only when a mapping
 * points at them, each may enqueue an upsert, and a flush runs only if any were kept.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import java.time.LocalDate

/**
 * Enqueues upserts for cloud-mapped Android events found in [months] whose local calendar copy differs
 * from the last push, and flushes pending ops if any such event exists. Returns the pending
 * push-rejected messages.
 */
internal suspend fun reconcileCloudMappedEventsOverlappingMonths(
  context: Context,
  months: List<LocalDate>,
): List<String> {
  val prefs = schedulePrefs(context)
  val inWindow = ScheduleCloudSync.collectDistinctAndroidEventIdsForMonths(context, months)
  // Mapping values are Android event ids; the set makes each membership test a hash lookup.
  val mapped = prefs.allAndroidEventMappings().values.toSet()
  val toReconcile = inWindow.filter { it in mapped }
  for (id in toReconcile) {
    ScheduleCloudSync.maybeEnqueueUpsertIfLocalCalendarDiffersFromLastPush(context, prefs, id)
  }
  // No mapped id in the window means this call enqueued nothing, so the flush is skipped.
  if (toReconcile.isEmpty()) {
    return prefs.takeAllPushRejectedMessages()
  }
  try {
    ScheduleCloudSync.flushPendingOps(context, prefs)
  } catch (e: Throwable) {
    logIfNotCancelled("flush after calendar bulk reconcile failed", e)
  }
  return prefs.takeAllPushRejectedMessages()
}
