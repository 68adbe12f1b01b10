/*
 * Stands in for the app backend's user schedule store (/api/v2/user/schedule/{push,list,detail,
 * sync,sync-state}): each user's schedules keyed by the app's clientSyncId, with a version per row
 * and a change sequence per user. push applies UPSERT/DELETE ops (optimistic on baseVersion:
 * APPLIED, CONFLICT with the server row, NOT_FOUND, REJECTED with a message), list pages the live
 * rows overlapping a time window, sync returns the changes (deletions included) after a change
 * sequence, optionally limited to a window, in pages.
 */
package com.rennorio.stubs.backend

import com.google.gson.JsonObject

class StubSchedule(
    val id: Long,
    val uid: Long,
    val clientSyncId: String,
) {
    var title: String? = null
    var content: String? = null
    var eventTime: Long? = null
    var eventEndTime: Long? = null
    var timezone: String? = null
    var isAllDay: Boolean? = null
    var reminderEnabled: Boolean? = null
    var reminderTime: String? = null
    var repeatType: String? = null
    var cronExpression: String? = null
    var sourceType: String? = null
    var sourceId: String? = null
    var clientLocale: String? = null
    var version: Long = 0L
    var changeSeq: Long = 0L
    var deleted: Boolean = false
    var deletedAt: String? = null
    var serverUpdatedAt: String = Json.now()

    /** Overlaps [start, end); a row without an end counts as one instant. */
    fun overlaps(start: Long?, end: Long?): Boolean {
        val s = eventTime ?: return start == null && end == null
        val e = eventEndTime?.takeIf { it > s } ?: (s + 1)
        return (end == null || s < end) && (start == null || e > start)
    }

    /** The shape of com.example.dymestyandroid.api.UserScheduleResp. */
    fun toJson(): Map<String, Any?> = linkedMapOf(
        "id" to id, "clientSyncId" to clientSyncId, "title" to title, "content" to content,
        "event_time" to eventTime, "event_end_time" to eventEndTime, "timezone" to timezone,
        "is_all_day" to isAllDay, "reminderEnabled" to reminderEnabled, "reminderTime" to reminderTime,
        "repeatType" to repeatType, "cronExpression" to cronExpression, "sourceType" to sourceType,
        "sourceId" to sourceId, "changeSeq" to changeSeq, "version" to version, "deleted" to deleted,
        "deletedAt" to deletedAt, "serverUpdatedAt" to serverUpdatedAt, "clientLocale" to clientLocale,
    )
}

class ScheduleState(private val state: BackendState) {
    val schedules = mutableListOf<StubSchedule>()
    private val changeSeqs = HashMap<Long, Long>()

    fun of(uid: Long): List<StubSchedule> = schedules.filter { it.uid == uid }

    fun find(uid: Long, clientSyncId: String): StubSchedule? =
        schedules.firstOrNull { it.uid == uid && it.clientSyncId == clientSyncId }

    fun maxChangeSeq(uid: Long): Long = changeSeqs[uid] ?: 0L

    /** Marks [row] changed: new version and change sequence. */
    fun touch(row: StubSchedule) {
        row.version += 1
        row.changeSeq = maxChangeSeq(row.uid) + 1
        changeSeqs[row.uid] = row.changeSeq
        row.serverUpdatedAt = Json.now()
    }

    /** Adds a schedule for [uid] as the server would (e.g. made on another device, from a test). */
    fun put(uid: Long, clientSyncId: String, title: String, eventTime: Long, eventEndTime: Long, sourceType: String = "APP"): StubSchedule =
        synchronized(state) {
            StubSchedule(state.nextId(), uid, clientSyncId).also {
                it.title = title
                it.eventTime = eventTime
                it.eventEndTime = eventEndTime
                it.isAllDay = false
                it.sourceType = sourceType
                it.sourceId = "app:$clientSyncId"
                it.repeatType = "NONE"
                touch(it)
                schedules += it
            }
        }

    /** Deletes a schedule as the server would (e.g. on another device). */
    fun delete(row: StubSchedule) = synchronized(state) {
        row.deleted = true
        row.deletedAt = Json.now()
        touch(row)
    }
}

fun BackendState.schedules(): ScheduleState = area("schedules") { ScheduleState(this) }

private fun JsonObject.eitherLong(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { k -> opt(k)?.let { e -> runCatching { e.asLong }.getOrNull() } }

private fun JsonObject.eitherBool(vararg keys: String): Boolean? = keys.firstNotNullOfOrNull { bool(it) }

private fun result(op: JsonObject, outcome: String, message: String?, row: StubSchedule?): Map<String, Any?> = linkedMapOf(
    "clientSyncId" to op.str("clientSyncId"),
    "opType" to (op.str("opType") ?: op.str("op_type")),
    "outcome" to outcome,
    "message" to message,
    "schedule" to row?.toJson(),
)

private fun applyOp(state: ScheduleState, backend: BackendState, uid: Long, op: JsonObject): Map<String, Any?> {
    val csid = op.str("clientSyncId")?.trim().orEmpty()
    if (csid.isEmpty()) return result(op, "REJECTED", "clientSyncId is required", null)
    val type = (op.str("opType") ?: op.str("op_type"))?.uppercase()
    val base = op.long("baseVersion")
    val row = state.find(uid, csid)
    return when (type) {
        "DELETE" -> when {
            row == null || row.deleted -> result(op, "NOT_FOUND", null, row)
            base != null && base != row.version -> result(op, "CONFLICT", "version changed on the server", row)
            else -> {
                state.delete(row)
                result(op, "APPLIED", null, row)
            }
        }
        "UPSERT" -> {
            val title = op.str("title")
            val eventTime = op.eitherLong("event_time", "eventTime")
            if (title.isNullOrBlank()) return result(op, "REJECTED", "title is required", row)
            if (eventTime == null) return result(op, "REJECTED", "event_time is required", row)
            if (row != null && !row.deleted && base != null && base != row.version) {
                return result(op, "CONFLICT", "version changed on the server", row)
            }
            val target = row ?: StubSchedule(backend.nextId(), uid, csid).also { state.schedules += it }
            target.title = title
            target.content = op.str("content")
            target.eventTime = eventTime
            target.eventEndTime = op.eitherLong("event_end_time", "eventEndTime")
            target.timezone = op.str("timezone")
            target.isAllDay = op.eitherBool("is_all_day", "isAllDay")
            target.reminderEnabled = op.bool("reminderEnabled")
            target.reminderTime = op.str("reminderTime")
            target.repeatType = op.str("repeatType")
            target.cronExpression = op.str("cronExpression")
            target.sourceType = op.str("sourceType")
            target.sourceId = op.str("sourceId")
            target.clientLocale = op.str("clientLocale")
            target.deleted = false
            target.deletedAt = null
            state.touch(target)
            result(op, "APPLIED", null, target)
        }
        else -> result(op, "REJECTED", "unknown opType $type", row)
    }
}

internal fun scheduleRoutes(routes: Routes) {
    // {requestId, ops[]} -> UserSchedulePushResp
    routes.post("/api/v2/user/schedule/push") { call ->
        val schedules = call.state.schedules()
        val ops = call.body.opt("ops")?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        val results = ops.map { applyOp(schedules, call.state, call.user.id, it) }
        Json.ok(linkedMapOf("protocolVersion" to 1, "capabilities" to listOf("push", "sync", "list"), "results" to results))
    }

    // {startTime, endTime, pageNum(1-based), pageSize} -> UserSchedulePageResp of live rows
    routes.post("/api/v2/user/schedule/list") { call ->
        val start = call.body.long("startTime")
        val end = call.body.long("endTime")
        val page = (call.body.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (call.body.int("pageSize") ?: 50).coerceIn(1, 200)
        val all = call.state.schedules().of(call.user.id)
            .filter { !it.deleted && it.overlaps(start, end) }
            .sortedWith(compareBy<StubSchedule> { it.eventTime ?: 0L }.thenBy { it.id })
        val content = all.drop((page - 1) * size).take(size)
        val totalPages = if (all.isEmpty()) 0 else (all.size + size - 1) / size
        Json.ok(linkedMapOf(
            "content" to content.map { it.toJson() },
            "totalElements" to all.size,
            "totalPages" to totalPages,
            "pageNumber" to page,
            "pageSize" to size,
            "first" to (page == 1),
            "last" to (page >= totalPages),
            "empty" to content.isEmpty(),
        ))
    }

    // {id} -> UserScheduleResp
    routes.post("/api/v2/user/schedule/detail") { call ->
        val id = call.body.long("id") ?: throw BadRequest("missing id")
        val row = call.state.schedules().of(call.user.id).firstOrNull { it.id == id }
            ?: return@post Json.fail(404, "Schedule not found")
        Json.ok(row.toJson())
    }

    // {sinceVersion, snapshotVersion, limit, startTime/endTime} -> UserScheduleSyncResp
    routes.post("/api/v2/user/schedule/sync") { call ->
        val schedules = call.state.schedules()
        val uid = call.user.id
        val since = call.body.long("sinceVersion") ?: 0L
        val limit = (call.body.int("limit") ?: 200).coerceIn(1, 500)
        val start = call.body.eitherLong("startTime", "start_time")
        val end = call.body.eitherLong("endTime", "end_time")
        val snapshot = call.body.long("snapshotVersion") ?: schedules.maxChangeSeq(uid)
        val changes = schedules.of(uid)
            .filter { it.changeSeq in (since + 1)..snapshot && it.overlaps(start, end) }
            .sortedBy { it.changeSeq }
        val batch = changes.take(limit)
        val hasMore = changes.size > batch.size
        Json.ok(linkedMapOf(
            "protocolVersion" to 1,
            "capabilities" to listOf("push", "sync", "list"),
            "fullResyncRequired" to false,
            "items" to batch.map { it.toJson() },
            "serverSyncTime" to Json.now(),
            "hasMore" to hasMore,
            "nextVersion" to (if (hasMore) batch.last().changeSeq else snapshot),
            "snapshotVersion" to snapshot,
            "snapshotComplete" to !hasMore,
            "nextLastSyncTime" to Json.now(),
        ))
    }

    // {} -> UserScheduleSyncStateResp
    routes.post("/api/v2/user/schedule/sync-state") { call ->
        val rows = call.state.schedules().of(call.user.id)
        Json.ok(linkedMapOf(
            "unsyncedServerSchedule" to rows.isNotEmpty(),
            "serverScheduleRowCount" to rows.count { !it.deleted }.toLong(),
            "serverMaxChangeSeq" to call.state.schedules().maxChangeSeq(call.user.id),
        ))
    }
}
