/*
 * Removes one user's cloud-sync footprint on the device: mapped local events first, then pipeline
 * state, then the preference store.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

import com.example.dymestyandroid.data.schedule.SchedulePipelineStore

/**
 * 清掉此 uid 已映射的本機事件（每個事件 id 只刪一次）、pipeline 狀態與同步偏好。
 */
internal suspend fun clearLocalSyncStateForUid(context: Context, uid: Long) {
    val prefs = ScheduleUserCloudPrefs.forUid(context, uid)
    val deletedEventIds = mutableSetOf<Long>()
    for ((_, eventId) in prefs.allAndroidEventMappings().entries) {
        if (eventId <= 0L) continue
        if (deletedEventIds.add(eventId)) {
            ScheduleCloudSync.deleteOneLocalEvent(context, prefs, eventId)
        }
    }
    SchedulePipelineStore.clearForUser(context, uid)
    // The prefs are cleared last because the loop above reads its event mappings from them.
    prefs.clearAll()
}
