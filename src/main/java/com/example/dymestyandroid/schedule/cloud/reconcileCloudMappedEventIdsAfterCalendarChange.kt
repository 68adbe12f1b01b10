package com.example.dymestyandroid.schedule.cloud

import android.content.Context

/**
 * Push local Android Calendar resolution changes for the given provider event ids. Only positive,
 * distinct ids whose local calendar state differs from the last push enqueue an upsert; pending ops
 * are then flushed. Returns the drained push-rejected messages.
 */
internal suspend fun reconcileCloudMappedEventIdsAfterCalendarChange(
    context: Context,
    eventIds: Collection<Long>,
): List<String> {
    val prefs = context.schedulePrefs()
    // Duplicates and non-positive ids are dropped first, so each id is checked at most once.
    val interesting = eventIds.distinct().filter { it > 0L }
    for (id in interesting) {
        ScheduleCloudSync.maybeEnqueueUpsertIfLocalCalendarDiffersFromLastPush(context, prefs, id)
    }
    // Flush runs even when nothing was enqueued. A failure is logged, not thrown, so rejected
    // messages are still drained.
    runCatching { ScheduleCloudSync.flushPendingOps(context, prefs) }
        .onFailure { t -> logIfNotCancelled("flush after calendar reconcile failed", t) }
    return prefs.takeAllPushRejectedMessages()
}
