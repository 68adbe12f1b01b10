package com.example.dymestyandroid.data.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 下行缓冲：每条记录保存一条日程条目 JSON（`itemJson`）。
 */
@Entity(tableName = "schedule_downlink_spool")
data class ScheduleDownlinkSpoolEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val userUid: Long,
    val itemJson: String,
    val createdAtMs: Long = System.currentTimeMillis(),
)
