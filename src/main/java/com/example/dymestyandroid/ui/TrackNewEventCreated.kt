/*
 * Hands a newly created event id to ScheduleCloudSync on the IO dispatcher.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 新規イベント作成を追跡 */
internal suspend fun trackNewEventCreated(context: Context, newEventId: Long) {
    // The caller stays suspended, not blocked, until the tracking call returns.
    withContext(Dispatchers.IO) {
        ScheduleCloudSync.trackAppCreatedEvent(context, newEventId)
    }
}
