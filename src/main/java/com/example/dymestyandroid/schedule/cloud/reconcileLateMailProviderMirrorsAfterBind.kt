package com.example.dymestyandroid.schedule.cloud

import android.content.Context

/**
 * Reads schedule prefs from the context and delegates; nothing is returned.
 */
internal suspend fun reconcileLateMailProviderMirrorsAfterBind(context: Context) {
    val prefs = context.schedulePrefs()
    ScheduleCloudSync.reconcileLateMailProviderMirrorsForBoundAccounts(context, prefs)
}
