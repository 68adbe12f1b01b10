package com.example.dymestyandroid.schedule.cloud

import android.content.Context

/**
 * One user schedule pull for the [startMs]..[endMs] range; failures are logged. Returns drained
 * push-rejected messages only.
 */
internal suspend fun syncSelectedDay(
    context: Context,
    startMs: Long,
    endMs: Long,
): List<String> {
    val prefs = context.schedulePrefs()
    // A failed pull is logged, not thrown. The caller still gets any queued rejected messages.
    runCatching {
        ScheduleCloudSync.pullUserScheduleSync(
            context,
            startMs,
            endMs,
        )
    }.onFailure { t ->
        logIfNotCancelled("sync selected day failed", t)
    }
    // Draining clears the messages, so they are returned only once.
    return prefs.takeAllPushRejectedMessages()
}
