/*
 * Exposes the schedule spool DAO as suspend functions that take a Context and, for most calls, a
 * user id. It manages two per-user queues: downlink rows holding item JSON, and uplink rows
 * holding operation JSON addressed by localOpSeq. Each call resolves the DAO again through the
 * application context. Several functions return early on a non-positive user id or empty input,
 * and then never touch the database.
 */
package com.example.dymestyandroid.data.schedule

import android.content.Context

object SchedulePipelineStore {
    /**
     * SchedulePipelineDatabase.get receives the application context, not the caller's context.
     */
    private fun dao(context: Context): SchedulePipelineDao =
        SchedulePipelineDatabase.get(context.applicationContext).schedulePipelineDao()

    /**
     * Two separate DAO calls; downlinks are removed before uplinks are touched.
     */
    suspend fun clearForUser(context: Context, userUid: Long) {
        dao(context).clearDownlinksForUser(userUid)
        dao(context).clearUplinksForUser(userUid)
    }

    suspend fun insertDownlinkRows(context: Context, userUid: Long, itemJsonLines: List<String>) {
        // A user id of 0 or below, or an empty list, makes this a no-op.
        if (userUid <= 0L || itemJsonLines.isEmpty()) return
        dao(context).insertDownlinks(itemJsonLines.map { ScheduleDownlinkSpoolEntity(userUid = userUid, itemJson = it) })
    }

    suspend fun peekDownlinks(context: Context, userUid: Long, limit: Int): List<ScheduleDownlinkSpoolEntity> =
        dao(context).peekDownlinks(userUid, limit)

    suspend fun deleteDownlinkById(context: Context, id: Long) {
        dao(context).deleteDownlinkById(id)
    }

    suspend fun listDownlinksForUser(context: Context, userUid: Long): List<ScheduleDownlinkSpoolEntity> =
        dao(context).listDownlinksForUser(userUid)

    suspend fun deleteUplinksForEventIds(context: Context, userUid: Long, eventIds: Set<Long>) {
        if (userUid <= 0L || eventIds.isEmpty()) return
        // Filters in memory after loading all of the user's uplinks. Example: eventIds {7} with
        // rows (seq 1, event 7), (seq 2, null), (seq 3, event 7) gives seqs [1, 3]; null eventIds
        // never match.
        val seqs = listUplinks(context, userUid).filter { it.eventId != null && eventIds.contains(it.eventId) }
            .map { it.localOpSeq }
        deleteUplinksBySeqs(context, userUid, seqs)
    }

    suspend fun countUplinks(context: Context, userUid: Long): Int =
        dao(context).countUplinks(userUid)

    suspend fun listUplinks(context: Context, userUid: Long): List<ScheduleUplinkSpoolEntity> =
        dao(context).listUplinks(userUid)

    suspend fun insertUplink(context: Context, row: ScheduleUplinkSpoolEntity) {
        dao(context).insertUplink(row)
    }

    suspend fun deleteUplinksBySeqs(context: Context, userUid: Long, seqs: List<Long>) {
        // Skips the DAO call when there is nothing to delete; unlike its neighbours, userUid is
        // not checked here.
        if (seqs.isEmpty()) return
        dao(context).deleteUplinksBySeqs(userUid, seqs)
    }

    suspend fun updateUplinkOpJson(context: Context, userUid: Long, localOpSeq: Long, opJson: String) {
        // Non-positive ids make the update a no-op.
        if (userUid <= 0L || localOpSeq <= 0L) return
        dao(context).updateUplinkOpJson(userUid, localOpSeq, opJson)
    }
}
