package com.example.dymestyandroid.data.schedule

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SchedulePipelineDao {
    @Query("DELETE FROM schedule_downlink_spool WHERE userUid = :uid")
    suspend fun clearDownlinksForUser(uid: Long)

    @Query("DELETE FROM schedule_uplink_spool WHERE userUid = :uid")
    suspend fun clearUplinksForUser(uid: Long)

    @Insert
    suspend fun insertDownlinks(rows: List<ScheduleDownlinkSpoolEntity>)

    /**
     * Reading does not remove rows, so unless deleteDownlinkById follows, the next peek returns
     * the same oldest rows again.
     */
    @Query("SELECT * FROM schedule_downlink_spool WHERE userUid = :uid ORDER BY id ASC LIMIT :limit")
    suspend fun peekDownlinks(uid: Long, limit: Int): List<ScheduleDownlinkSpoolEntity>

    @Query("DELETE FROM schedule_downlink_spool WHERE id = :id")
    suspend fun deleteDownlinkById(id: Long)

    @Query("SELECT * FROM schedule_downlink_spool WHERE userUid = :uid ORDER BY id ASC")
    suspend fun listDownlinksForUser(uid: Long): List<ScheduleDownlinkSpoolEntity>

    @Query("SELECT COUNT(*) FROM schedule_uplink_spool WHERE userUid = :uid")
    suspend fun countUplinks(uid: Long): Int

    @Query("SELECT * FROM schedule_uplink_spool WHERE userUid = :uid ORDER BY localOpSeq ASC")
    suspend fun listUplinks(uid: Long): List<ScheduleUplinkSpoolEntity>

    @Insert
    suspend fun insertUplink(row: ScheduleUplinkSpoolEntity): Long

    /**
     * A row is removed only if it matches both the user and one of the listed sequences.
     */
    @Query("DELETE FROM schedule_uplink_spool WHERE userUid = :uid AND localOpSeq IN (:seqs)")
    suspend fun deleteUplinksBySeqs(uid: Long, seqs: List<Long>)

    /**
     * Rewrites an operation in place, so its localOpSeq and its place in listUplinks order stay
     * the same.
     */
    @Query("UPDATE schedule_uplink_spool SET opJson = :opJson WHERE userUid = :uid AND localOpSeq = :seq")
    suspend fun updateUplinkOpJson(uid: Long, seq: Long, opJson: String)
}
