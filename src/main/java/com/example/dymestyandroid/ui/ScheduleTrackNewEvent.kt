/*
 * Reports a newly created event's id to ScheduleCloudSync.trackAppCreatedEvent on the IO
 * dispatcher.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ScheduleTrackNewEvent(
    private val context: Context,
    private val newEventId: Long?
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // newEventId must be set before run is called, because a null value throws
            // NullPointerException here.
            com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync.trackAppCreatedEvent(context, newEventId!!)
        }
    }
}
