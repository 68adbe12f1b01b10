/*
 * Each row is one queued local schedule operation for a user, ordered by localOpSeq, with an
 * optional eventId.
 */
package com.example.dymestyandroid.data.schedule

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "schedule_uplink_spool")
data class ScheduleUplinkSpoolEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val userUid: Long,
    val localOpSeq: Long,
    val eventId: Long?,
    val opJson: String,
)
