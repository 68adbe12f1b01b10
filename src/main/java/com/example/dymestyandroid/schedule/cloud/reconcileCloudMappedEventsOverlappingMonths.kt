package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import java.time.LocalDate

/**
 * Re-run calendar reconcile for cloud-mapped provider event ids found in [months]. Pending ops are
 * flushed only when there was at least one id to check.
 *
 * Returns the drained push-rejected messages.
 */
internal suspend fun reconcileCloudMappedEventsOverlappingMonths(
    context: Context,
    months: List<LocalDate>,
): List<String> {
    val prefs = context.schedulePrefs()
    val instanceRaw = ScheduleCloudSync.collectDistinctAndroidEventIdsForMonths(context, months)
    // Only mapped Android event ids (the map values) count. A set keeps each membership check
    // cheap.
    val mappedIds = prefs.allAndroidEventMappings().values.toSet()
    val toCheck =
        instanceRaw.asSequence().filter { it in mappedIds }.toList()
    for (androidEventId in toCheck) {
        ScheduleCloudSync.maybeEnqueueUpsertIfLocalCalendarDiffersFromLastPush(
            context,
            prefs,
            androidEventId,
        )
    }
    // With no ids to check there is no flush, but earlier rejected messages are still drained.
    if (toCheck.isEmpty()) {
        return prefs.takeAllPushRejectedMessages()
    }
    // A flush failure is logged, not thrown, so the caller still receives rejected messages.
    runCatching { ScheduleCloudSync.flushPendingOps(context, prefs) }
        .onFailure { t -> logIfNotCancelled("flush after calendar bulk reconcile failed", t) }
    return prefs.takeAllPushRejectedMessages()
}
