package com.example.dymestyandroid.api

/**
 * 同步状态探测结果。
 *
 * - unsyncedServerSchedule：是否有未拉取的服务端日程。
 * - serverScheduleRowCount / serverMaxChangeSeq：服务端日程行数 / 最大变更序号。
 */
data class UserScheduleSyncStateResp(
    val unsyncedServerSchedule: Boolean? = null,
    val serverScheduleRowCount: Long? = null,
    val serverMaxChangeSeq: Long? = null,
)
