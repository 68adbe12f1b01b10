/*
 * Wipes this uid's cloud-sync state on the device only, without sending any delete to the server.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import com.example.dymestyandroid.data.schedule.SchedulePipelineStore

/** 仅清本地：不上传 delete。删除已映射的本地事件，再按 uid 清空管线与同步偏好。 */
internal suspend fun clearLocalSyncStateForUid(context: Context, uid: Long) {
    val p = ScheduleUserCloudPrefs.forUid(context, uid)
    // Only positive mapped ids are deleted, and the set makes each event deleted once.
    val androidEventIds = p.allAndroidEventMappings().values.filter { it > 0L }.toSet()
    for (eid in androidEventIds) {
        ScheduleCloudSync.deleteOneLocalEvent(context, p, eid)
    }
    SchedulePipelineStore.clearForUser(context, uid)
    // This runs last, because the deletions above need the mappings.
    p.clearAll()
}
