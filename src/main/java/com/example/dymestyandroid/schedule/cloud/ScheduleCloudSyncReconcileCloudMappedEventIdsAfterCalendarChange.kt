/*
 * Queues cloud upserts for specific changed events, flushes them once, and drains push-rejection
 * messages from the shared schedule prefs.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

/**
 * Enqueues upserts for the given positive event ids whose local calendar copy differs from the last push,
 * then flushes pending ops. Returns the pending push-rejected messages.
 */
internal suspend fun reconcileCloudMappedEventIdsAfterCalendarChange(
  context: Context,
  eventIds: Collection<Long>,
): List<String> {
  val prefs = schedulePrefs(context)
  // distinct() stops a repeated id, such as [5, 5], from being checked twice; non-positive ids are
  // skipped.
  for (id in eventIds.distinct()) {
    if (id <= 0L) continue
    ScheduleCloudSync.maybeEnqueueUpsertIfLocalCalendarDiffersFromLastPush(context, prefs, id)
  }
  // A failed flush is caught, so stored rejection messages are still returned.
  try {
    ScheduleCloudSync.flushPendingOps(context, prefs)
  } catch (e: Throwable) {
    logIfNotCancelled("flush after calendar reconcile failed", e)
  }
  return prefs.takeAllPushRejectedMessages()
}
