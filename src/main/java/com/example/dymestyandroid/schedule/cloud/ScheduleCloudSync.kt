/*
 * Holds process-wide state and helpers for schedule cloud sync: in-memory sets of recently deleted
 * clientSyncIds and Android event ids, a deadline that suppresses upsert pushes after a delete,
 * and grace deadlines for list orphan clientSyncIds. The mark functions fill this state, and the
 * is, should and active readers consult it. None of it is persisted, so it resets when the process
 * restarts. Other helpers resolve per-user prefs, build an event id to source type map, log
 * failures that are not cancellations, and decide when paging of the user schedule list stops.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.ScheduleListReq
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.UserSchedulePageResp
import com.example.dymestyandroid.api.UserSchedulePushOp
import com.example.dymestyandroid.api.UserSchedulePushOpResult
import com.example.dymestyandroid.api.UserSchedulePushReq
import com.example.dymestyandroid.api.UserSchedulePushResp
import com.example.dymestyandroid.api.UserScheduleRepeatType
import com.example.dymestyandroid.api.UserScheduleResp
import com.example.dymestyandroid.api.UserScheduleSyncReq
import com.example.dymestyandroid.calendar.ImportedScheduleSource
import com.example.dymestyandroid.calendar.cleanupCloudImportAfterUserDeletedLocalEvent
import com.example.dymestyandroid.calendar.clearCloudImportRegistryStateAfterMailUnbind
import com.example.dymestyandroid.calendar.cloudImportEmailSourceIdForLocalEvent
import com.example.dymestyandroid.calendar.cloudImportScheduleSourcePairForLocalEvent
import com.example.dymestyandroid.calendar.collectUserScheduleMirrorIdsForMailUnbind
import com.example.dymestyandroid.calendar.disconnectGmailCalendarAuth
import com.example.dymestyandroid.calendar.disconnectOutlookCalendarAuth
import com.example.dymestyandroid.calendar.emailRemoteIdFromScheduleSource
import com.example.dymestyandroid.calendar.emailRemoteSourceIdBelongsToMailSource
import com.example.dymestyandroid.calendar.forceDeleteLocalCalendarEvent
import com.example.dymestyandroid.calendar.getBestWritableCalendarId
import com.example.dymestyandroid.calendar.getBestWritableCalendarIdForCloudImport
import com.example.dymestyandroid.calendar.isNativeMailProviderSyncEvent
import com.example.dymestyandroid.calendar.isRemoteThirdPartyEventEditedLocally
import com.example.dymestyandroid.calendar.localEventIdForEmailRemoteSourceId
import com.example.dymestyandroid.calendar.mailProviderSourcePairFromSnapshot
import com.example.dymestyandroid.calendar.reconcileLateMailProviderMirrors
import com.example.dymestyandroid.calendar.replaceEventReminderForImport
import com.example.dymestyandroid.calendar.resolveImportedScheduleSource
import com.example.dymestyandroid.calendar.upsertImportedCalendarEvent
import com.example.dymestyandroid.data.schedule.SchedulePipelineStore
import com.example.dymestyandroid.data.schedule.ScheduleUplinkSpoolEntity
import com.example.dymestyandroid.diag.ScheduleOpLog
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.calendar.clearCloudImportStateForMailSourcePreservingEdited
import com.example.dymestyandroid.calendar.collectLocalEventIdsForMailUnbind
import com.example.dymestyandroid.calendar.listLocalEventIdsForImportedMailSource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException
import timber.log.Timber

private const val TAG = "ScheduleCloudSync"

private const val INITIAL_PUSH_PAGE_SIZE = 10

internal val gson = Gson()

internal val pushEnvelopeType: Type = object : TypeToken<ApiResponse<UserSchedulePushResp>>() {}.type

/** 最近被用户删除的 clientSyncId。 */
private val recentlyUserDeletedCsids: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

private val recentlyUserDeletedEventIds: MutableSet<Long> = Collections.synchronizedSet(LinkedHashSet())

/**
 * Volatile so that a deadline written by markRecentlyUserDeleted on one thread is seen by readers
 * on other threads; 0 means no suppression.
 */
@Volatile
private var suppressUpsertPushUntilMs: Long = 0L

private const val POST_DELETE_UPSERT_SUPPRESS_MS = 8_000L

/**
 * 列表孤儿 clientSyncId → 宽限截止时间（毫秒）；过期项在读取时清除。
 */
private val listOrphanUpsertGraceUntilMs = ConcurrentHashMap<String, Long>()
private const val LIST_ORPHAN_UPSERT_GRACE_MS = 90_000L

internal fun markListOrphanUpsertGrace(csids: Collection<String>) {
    val until = System.currentTimeMillis() + LIST_ORPHAN_UPSERT_GRACE_MS
    // Every id in one call gets the same deadline, 90 s from now, which replaces any earlier
    // deadline for that id.
    csids.map { it.trim() }.filter { it.isNotEmpty() }.forEach { listOrphanUpsertGraceUntilMs[it] = until }
}

internal fun clearListOrphanUpsertGrace() {
    listOrphanUpsertGraceUntilMs.clear()
}

/**
 * Expired entries are pruned during iteration, so each read also cleans the map; an entry whose
 * deadline equals now counts as expired.
 */
internal fun activeListOrphanUpsertGraceCsids(): Set<String> {
    val now = System.currentTimeMillis()
    val out = LinkedHashSet<String>()
    val it = listOrphanUpsertGraceUntilMs.entries.iterator()
    while (it.hasNext()) {
        val e = it.next()
        if (e.value <= now) it.remove() else out.add(e.key)
    }
    return out
}

/**
 * Ids are trimmed, blank ids and non-positive event ids are dropped, and every call restarts the 8
 * s suppression window, even when both collections are empty.
 */
internal fun markRecentlyUserDeleted(
    csids: Collection<String>,
    eventIds: Collection<Long> = emptyList(),
) {
    csids.map { it.trim() }.filter { it.isNotEmpty() }.forEach { recentlyUserDeletedCsids.add(it) }
    eventIds.filter { it > 0L }.forEach { recentlyUserDeletedEventIds.add(it) }
    suppressUpsertPushUntilMs = System.currentTimeMillis() + POST_DELETE_UPSERT_SUPPRESS_MS
}

internal fun clearRecentlyUserDeleted(clientSyncId: String) {
    recentlyUserDeletedCsids.remove(clientSyncId.trim())
}

internal fun clearRecentlyUserDeletedEvent(eventId: Long) {
    if (eventId > 0L) recentlyUserDeletedEventIds.remove(eventId)
}

internal fun clearPostDeleteUpsertSuppress() {
    suppressUpsertPushUntilMs = 0L
}

internal fun isRecentlyUserDeleted(clientSyncId: String): Boolean =
    clientSyncId.trim() in recentlyUserDeletedCsids

internal fun isRecentlyUserDeletedEvent(eventId: Long): Boolean =
    eventId > 0L && eventId in recentlyUserDeletedEventIds

private fun isPostDeleteUpsertSuppressActive(): Boolean =
    System.currentTimeMillis() < suppressUpsertPushUntilMs

/** 删除后短时间内是否应跳过 upsert 上推。 */
internal fun shouldSuppressUpsertPush(): Boolean =
    isPostDeleteUpsertSuppressActive()

internal suspend fun schedulePrefs(context: Context) =
    ScheduleUserCloudPrefs.forUid(context, UserPrefs.storedUserIdForSchedulePrefs(context))

private const val MAX_PUSH_FLUSH_ROUNDS = 8

/**
 * Android 事件 id → 云端 sourceType；未登录返回空。
 *
 * 同一 id 可能映射到多个 clientSyncId，按优先级合并（EMAIL / GOOGLE / OUTLOOK &gt; APP &gt; LOCAL）。
 */
suspend fun androidEventIdToCloudSourceTypeMap(context: Context): Map<Long, String> {
    // This is checked before switching dispatchers, so a signed-out caller gets an empty map
    // without touching prefs.
    if (!TokenManager.hasToken()) return emptyMap()
    return withContext(Dispatchers.IO) {
        val prefs = schedulePrefs(context)
        buildAndroidEventIdToCloudSourceTypeMap(prefs)
    }
}

private fun cloudSourceTypeRank(st: String): Int =
    when (st.trim().uppercase()) {
        "EMAIL" -> 3
        "GOOGLE" -> 3
        "OUTLOOK" -> 3
        "APP" -> 2
        "LOCAL" -> 1
        else -> 0
    }

private fun buildAndroidEventIdToCloudSourceTypeMap(prefs: ScheduleUserCloudPrefs): Map<Long, String> {
    val out = HashMap<Long, String>()
    for ((csid, eid) in prefs.allAndroidEventMappings()) {
        if (eid <= 0L) continue
        val st = prefs.sourceTypeFor(csid) ?: continue
        val prev = out[eid]
        // Because the comparison is strict, the first mapping seen wins a tie: GOOGLE followed by
        // EMAIL for one id keeps GOOGLE. An unknown type ranks 0 and so never replaces an entry
        // already stored.
        if (prev == null || cloudSourceTypeRank(st) > cloudSourceTypeRank(prev)) {
            out[eid] = st
        }
    }
    return out
}

internal fun logIfNotCancelled(msg: String, e: Throwable) {
    if (e is CancellationException) return
    Timber.tag(TAG).w(e, "%s", msg)
}

/**
 * 列表分页是否已耗尽：空页即耗尽；[totalPages] 有效时以当前页是否已达总页数判断，否则看 [last]。
 */
internal fun userScheduleListPageExhausted(pageData: UserSchedulePageResp, currentPage: Int): Boolean {
    if (pageData.empty) return true
    val tp = pageData.totalPages
    // With totalPages 3, currentPage 2 is not exhausted and currentPage 3 is; a totalPages of 0 or
    // less falls back to the last flag.
    if (tp > 0) return currentPage >= tp
    return pageData.last
}

/**
 * Core of the user schedule cloud sync (`/api/v2/user/schedule/{list,push,sync}`): queues local
 * ops in the per-user uplink spool, pushes them, pulls server changes through the downlink spool
 * into the device calendar, and keeps the clientSyncId ↔ Android event id mappings of
 * [ScheduleUserCloudPrefs]. The entry points used by the screens live in the
 * `ScheduleCloudSync*.kt` files as extensions of this object.
 */
object ScheduleCloudSync {

    /** One queued push op; [localOpSeq] orders the queue of one user. */
    data class PendingScheduleOp(
        val localOpSeq: Long,
        val eventId: Long?,
        val op: UserSchedulePushOp,
    )

    /** Counts of one [flushPendingOps] call. */
    data class PendingFlushResult(
        val pushed: Int,
        val rejected: Int,
        val remaining: Int,
    )

    private const val OP_UPSERT = "UPSERT"
    private const val OP_DELETE = "DELETE"
    private const val SYNC_PAGE_LIMIT = 200
    private const val MAX_SYNC_ROUNDS = 50
    private const val LIST_PAGE_SIZE = 50
    private const val MAX_LIST_PAGES = 40
    private const val DOWNLINK_APPLY_BATCH = 50
    private val MAIL_SOURCE_TYPES = setOf("EMAIL", "GOOGLE", "OUTLOOK")

    // ---- windows ----

    /** [start, endExclusive) epoch millis of the month holding [monthStart], in [zone]. */
    fun userScheduleSyncWindowForMonth(monthStart: LocalDate, zone: ZoneId): Pair<Long, Long> {
        val first = monthStart.withDayOfMonth(1)
        return first.atStartOfDay(zone).toInstant().toEpochMilli() to
            first.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli()
    }

    /** [start, endExclusive) epoch millis of [date], in [zone]. */
    fun userScheduleSyncWindowForCalendarDay(date: LocalDate, zone: ZoneId): Pair<Long, Long> =
        date.atStartOfDay(zone).toInstant().toEpochMilli() to
            date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

    /** Pulls the server schedule for one calendar day and returns the push-rejected messages. */
    suspend fun syncSelectedDay(context: Context, date: LocalDate): List<String> {
        val (startMs, endMs) = userScheduleSyncWindowForCalendarDay(date, ZoneId.systemDefault())
        return com.example.dymestyandroid.schedule.cloud.syncSelectedDay(context, startMs, endMs)
    }

    /** True until a full (unwindowed) sync has completed for this user. */
    fun shouldUseFullSyncBootstrap(prefs: ScheduleUserCloudPrefs): Boolean =
        !prefs.initialFullSyncDone || prefs.syncSinceVersion <= 0L

    // ---- ops ----

    fun userScheduleDeleteOp(clientSyncId: String, baseVersion: Long): UserSchedulePushOp =
        UserSchedulePushOp(
            opType = OP_DELETE,
            clientSyncId = clientSyncId,
            clientUpdatedAt = isoOffsetDateTime(System.currentTimeMillis()),
            clientLocale = Locale.getDefault().toLanguageTag(),
            baseVersion = baseVersion,
        )

    /** The op without its per-push fields; stored as upsert state to tell whether content changed. */
    private fun upsertStateJson(op: UserSchedulePushOp): String =
        gson.toJson(op.copy(clientUpdatedAt = null, clientLocale = null, baseVersion = null, changedFields = null))

    private fun repeatTypeForRRule(rrule: String?): Pair<String, String?> {
        val r = rrule?.trim().orEmpty()
        if (r.isEmpty()) return UserScheduleRepeatType.NONE to null
        val parts = r.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val freq = parts.firstOrNull { it.startsWith("FREQ=", ignoreCase = true) }
            ?.substringAfter('=')?.uppercase(Locale.ROOT)
        val simple = when (freq) {
            "DAILY" -> UserScheduleRepeatType.DAILY
            "WEEKLY" -> UserScheduleRepeatType.WEEKLY
            "MONTHLY" -> UserScheduleRepeatType.MONTHLY
            "YEARLY" -> UserScheduleRepeatType.YEARLY
            else -> null
        }
        return if (simple != null && parts.size == 1) simple to null else UserScheduleRepeatType.CUSTOM to r
    }

    private fun rruleForRepeatType(repeatType: String?, cronExpression: String?): String? =
        when (repeatType?.trim()?.uppercase(Locale.ROOT)) {
            UserScheduleRepeatType.DAILY -> "FREQ=DAILY"
            UserScheduleRepeatType.WEEKLY -> "FREQ=WEEKLY"
            UserScheduleRepeatType.MONTHLY -> "FREQ=MONTHLY"
            UserScheduleRepeatType.YEARLY -> "FREQ=YEARLY"
            UserScheduleRepeatType.CUSTOM ->
                cronExpression?.trim()?.takeIf { it.startsWith("FREQ=", ignoreCase = true) }
            else -> null
        }

    /**
     * Builds the UPSERT op for an Android calendar event, paired with its clientSyncId. Null when
     * the row is gone, is a system holiday, is blocked after a mail unbind, or (unless
     * [forceDirty]) equals what was last pushed for it.
     */
    suspend fun buildUpsertForAndroidEvent(
        context: Context,
        eventId: Long,
        prefs: ScheduleUserCloudPrefs,
        forceDirty: Boolean,
    ): Pair<String, UserSchedulePushOp>? {
        if (eventId <= 0L) return null
        val snap = context.readCalendarEventPushSnapshot(eventId) ?: return null
        if (SystemHolidayCalendar.isLikelySystemHolidayEvent(snap)) return null
        val appOrigin = snap.isRennorioAppOriginatedCalendarRow()
        val providerPair =
            if (isNativeMailProviderSyncEvent(context, eventId)) {
                mailProviderSourcePairFromSnapshot(
                    snap.calendarAccountType,
                    snap.syncId,
                    UserPrefs.isGmailBound(context),
                    UserPrefs.isOutlookBound(context),
                    appOrigin,
                )
            } else {
                null
            }
        val (sourceType, sourceId) =
            cloudImportScheduleSourcePairForLocalEvent(context, eventId)
                ?: providerPair
                ?: ScheduleAndroidSource.sourcePair(
                    eventId,
                    snap.calendarId,
                    snap.syncId,
                    snap.customAppUri,
                    appOriginMarker = appOrigin || (forceDirty && snap.customAppUri == null),
                )
        val existing = prefs.clientSyncIdForEventId(eventId)
            ?: ScheduleAndroidSource.clientSyncIdFromUserScheduleMirrorUri(snap.customAppUri)
        val csid = ScheduleClientSyncId.resolve(sourceType, sourceId, existing)
        if (MailUnbindPurgeBlocklist.shouldBlockUploadAnySource(
                context,
                csid,
                emailRemoteIdFromScheduleSource(sourceType, sourceId),
            )
        ) {
            return null
        }
        if (providerPair != null) {
            prefs.putProviderRevision(csid, snap.syncId, snap.dtStampMillis, true)
        }
        val (repeatType, cron) = repeatTypeForRRule(snap.rRule)
        val reminderAt = reminderInstantMillis(snap.dtStartMillis, snap.reminderMinutesBeforeStart)
        val op = UserSchedulePushOp(
            opType = OP_UPSERT,
            clientSyncId = csid,
            clientUpdatedAt = isoOffsetDateTime(System.currentTimeMillis()),
            clientLocale = Locale.getDefault().toLanguageTag(),
            baseVersion = prefs.serverVersionFor(csid),
            title = snap.title,
            content = stripRennorioAppScheduleOriginMarker(snap.description),
            eventTime = snap.dtStartMillis,
            eventEndTime = snap.dtEndMillis,
            timezone = if (snap.allDay) "UTC" else snap.eventTimezone ?: TimeZone.getDefault().id,
            isAllDay = snap.allDay,
            reminderEnabled = reminderAt != null,
            reminderTime = reminderAt?.let { isoOffsetDateTime(it) },
            repeatType = repeatType,
            cronExpression = cron,
            sourceType = sourceType,
            sourceId = sourceId,
        )
        if (!forceDirty && prefs.upsertStateJsonFor(csid) == upsertStateJson(op)) return null
        return csid to op
    }

    /** Enqueues an upsert for [eventId] when its calendar row differs from the last push. */
    suspend fun maybeEnqueueUpsertIfLocalCalendarDiffersFromLastPush(
        context: Context,
        prefs: ScheduleUserCloudPrefs,
        eventId: Long,
    ) {
        if (isRecentlyUserDeletedEvent(eventId)) return
        val (_, op) = buildUpsertForAndroidEvent(context, eventId, prefs, forceDirty = false) ?: return
        enqueuePendingOp(context, prefs, op, eventId)
    }

    /** Appends [op] to the uplink spool of the stored user and records its event mapping. */
    suspend fun enqueuePendingOp(
        context: Context,
        prefs: ScheduleUserCloudPrefs,
        op: UserSchedulePushOp,
        eventId: Long?,
    ) {
        val csid = op.clientSyncId?.trim().orEmpty()
        if (csid.isEmpty()) return
        val uid = UserPrefs.storedUserIdForSchedulePrefs(context)
        val seq = prefs.nextLocalOpSeq
        prefs.nextLocalOpSeq = seq + 1
        if (op.opType == OP_UPSERT && eventId != null && eventId > 0L) {
            prefs.putAndroidEventMapping(csid, eventId)
            prefs.putSourceInfo(csid, op.sourceType, op.sourceId)
            clearRecentlyUserDeleted(csid)
        }
        SchedulePipelineStore.insertUplink(
            context,
            ScheduleUplinkSpoolEntity(userUid = uid, localOpSeq = seq, eventId = eventId, opJson = gson.toJson(op)),
        )
        if (op.opType == OP_DELETE) compactDuplicatePendingDeletes(context, uid)
    }

    private suspend fun loadPendingOps(context: Context, uid: Long): List<PendingScheduleOp> {
        // Ops queued by the older JSON prefs format move into the spool once.
        val prefs = ScheduleUserCloudPrefs.forUid(context, uid)
        prefs.pendingOpsJson?.let { legacy ->
            runCatching {
                val type = object : TypeToken<List<PendingScheduleOp>>() {}.type
                gson.fromJson<List<PendingScheduleOp>>(legacy, type).orEmpty()
            }.getOrDefault(emptyList()).forEach { p ->
                SchedulePipelineStore.insertUplink(
                    context,
                    ScheduleUplinkSpoolEntity(
                        userUid = uid,
                        localOpSeq = prefs.nextLocalOpSeq.also { prefs.nextLocalOpSeq = it + 1 },
                        eventId = p.eventId,
                        opJson = gson.toJson(p.op),
                    ),
                )
            }
            prefs.pendingOpsJson = null
        }
        return SchedulePipelineStore.listUplinks(context, uid)
            .mapNotNull { row ->
                runCatching { gson.fromJson(row.opJson, UserSchedulePushOp::class.java) }.getOrNull()
                    ?.let { PendingScheduleOp(row.localOpSeq, row.eventId, it) }
            }
            .sortedWith(PendingOpsByLocalOpSeq<Any>())
    }

    /** Keeps only the newest DELETE of each clientSyncId in the queue. */
    private suspend fun compactDuplicatePendingDeletes(context: Context, uid: Long) {
        val deletes = loadPendingOps(context, uid).filter { it.op.opType == OP_DELETE }
            .sortedWith(CompactDuplicatePendingDeletesSortedByDescending<Any>())
        val seen = HashSet<String>()
        val stale = deletes.filterNot { seen.add(it.op.clientSyncId.orEmpty()) }.map { it.localOpSeq }
        SchedulePipelineStore.deleteUplinksBySeqs(context, uid, stale)
    }

    /** Latest op per clientSyncId (in queue order) and the superseded sequence numbers. */
    private fun dedupePendingOpsForPush(ops: List<PendingScheduleOp>): Pair<List<PendingScheduleOp>, List<Long>> {
        val latest = LinkedHashMap<String, PendingScheduleOp>()
        val superseded = ArrayList<Long>()
        for (p in ops.sortedWith(PendingOpsByLocalOpSeq<Any>())) {
            val key = p.op.clientSyncId?.trim().orEmpty()
            latest.put(key, p)?.let { superseded.add(it.localOpSeq) }
        }
        return latest.values.sortedWith(PendingOpsByLocalOpSeq<Any>()) to superseded
    }

    private suspend fun postPush(req: UserSchedulePushReq): ApiResponse<UserSchedulePushResp> =
        try {
            ApiProvider.service.userSchedulePush(req)
        } catch (e: HttpException) {
            // Rejections can come back with an HTTP error status and the usual envelope.
            val body = e.response()?.errorBody()?.string()
            body?.let { runCatching { gson.fromJson<ApiResponse<UserSchedulePushResp>>(it, pushEnvelopeType) }.getOrNull() }
                ?.takeIf { it.data?.results != null }
                ?: throw e
        }

    /**
     * Pushes the queued ops of the stored user in batches (up to [MAX_PUSH_FLUSH_ROUNDS]), applies
     * each result to the prefs and drops handled ops from the queue. Without a token nothing is
     * sent. Network failures are thrown to the caller.
     */
    suspend fun flushPendingOps(context: Context, prefs: ScheduleUserCloudPrefs): PendingFlushResult {
        val uid = UserPrefs.storedUserIdForSchedulePrefs(context)
        if (!TokenManager.hasToken() || uid <= 0L) {
            return PendingFlushResult(0, 0, SchedulePipelineStore.countUplinks(context, uid))
        }
        var pushed = 0
        var rejected = 0
        val held = HashSet<Long>()
        for (round in 1..MAX_PUSH_FLUSH_ROUNDS) {
            val (ops, superseded) = dedupePendingOpsForPush(loadPendingOps(context, uid))
            SchedulePipelineStore.deleteUplinksBySeqs(context, uid, superseded)
            val grace = activeListOrphanUpsertGraceCsids()
            val sendable = ops.filter { p ->
                val csid = p.op.clientSyncId?.trim().orEmpty()
                // Upserts of list orphans wait out their grace window in the queue.
                !(p.op.opType == OP_UPSERT && csid in grace) && p.localOpSeq !in held
            }
            if (sendable.isEmpty()) break
            val batch = sendable.take(INITIAL_PUSH_PAGE_SIZE).map { p ->
                val csid = p.op.clientSyncId?.trim().orEmpty()
                p.copy(op = p.op.copy(baseVersion = prefs.serverVersionFor(csid) ?: p.op.baseVersion?.takeIf { p.op.opType == OP_DELETE }))
            }
            val resp = postPush(UserSchedulePushReq(requestId = UUID.randomUUID().toString(), ops = batch.map { it.op }))
            val results = resp.data?.results
            if (resp.code != 200 && results == null) {
                throw IllegalStateException("schedule push failed code=${resp.code} msg=${resp.message}")
            }
            val done = ArrayList<Long>()
            for (p in batch) {
                val csid = p.op.clientSyncId?.trim().orEmpty()
                val r = results.orEmpty().firstOrNull {
                    it.clientSyncId?.trim() == csid && (it.opType == null || it.opType.equals(p.op.opType, ignoreCase = true))
                }
                if (r == null) {
                    held.add(p.localOpSeq)
                    continue
                }
                when (applyPushResult(context, prefs, p, r)) {
                    true -> { pushed++; done.add(p.localOpSeq) }
                    false -> { rejected++; done.add(p.localOpSeq) }
                    null -> Unit
                }
            }
            SchedulePipelineStore.deleteUplinksBySeqs(context, uid, done)
        }
        val remaining = SchedulePipelineStore.countUplinks(context, uid)
        Timber.tag(TAG).d("flushPendingOps pushed=%d rejected=%d remaining=%d", pushed, rejected, remaining)
        return PendingFlushResult(pushed, rejected, remaining)
    }

    /** true = applied, false = rejected (message stored), null = conflict, op stays queued. */
    private fun applyPushResult(
        context: Context,
        prefs: ScheduleUserCloudPrefs,
        p: PendingScheduleOp,
        r: UserSchedulePushOpResult,
    ): Boolean? {
        val csid = p.op.clientSyncId?.trim().orEmpty()
        val outcome = r.outcome?.trim()?.uppercase(Locale.ROOT).orEmpty()
        val isDelete = p.op.opType == OP_DELETE
        return when (outcome) {
            "APPLIED", "OK", "SUCCESS", "CREATED", "UPDATED", "DELETED", "NOOP", "DUPLICATE" -> {
                if (isDelete) {
                    forgetClientSyncId(prefs, csid, r.schedule?.id)
                } else {
                    r.schedule?.version?.let { prefs.putServerVersion(csid, it) }
                    p.eventId?.takeIf { it > 0L }?.let { eid ->
                        prefs.putAndroidEventMapping(csid, eid)
                        r.schedule?.id?.let { prefs.putServerScheduleLocalEventMapping(it, eid) }
                    }
                    prefs.putSourceInfo(csid, p.op.sourceType, p.op.sourceId)
                    prefs.putUpsertStateJson(csid, upsertStateJson(p.op))
                }
                prefs.clearPushRejected(csid)
                true
            }
            "NOT_FOUND" ->
                if (isDelete) {
                    forgetClientSyncId(prefs, csid, r.schedule?.id)
                    true
                } else {
                    // The server lost the row: push it again as new.
                    prefs.removeServerVersion(csid)
                    null
                }
            "CONFLICT" -> {
                // The next round resends with the server's version as base.
                r.schedule?.version?.let { prefs.putServerVersion(csid, it) }
                if (r.schedule?.deleted == true) {
                    forgetClientSyncId(prefs, csid, r.schedule.id)
                    true
                } else {
                    null
                }
            }
            else -> {
                prefs.markPushRejected(csid, r.message ?: "rejected: $outcome")
                ScheduleOpLog.log(context, "push", "rejected", "cloud", p.eventId, csid, p.op.title, r.message.orEmpty())
                false
            }
        }
    }

    private fun forgetClientSyncId(prefs: ScheduleUserCloudPrefs, csid: String, serverId: Long?) {
        prefs.removeServerVersion(csid)
        prefs.removeAndroidEventMapping(csid)
        prefs.removeSourceInfo(csid)
        prefs.removeUpsertState(csid)
        prefs.removeProviderRevision(csid)
        serverId?.let { prefs.removeServerScheduleLocalEventMapping(it) }
    }

    // ---- pull ----

    private suspend fun pendingClientSyncIds(context: Context): Set<String> {
        val uid = UserPrefs.storedUserIdForSchedulePrefs(context)
        return loadPendingOps(context, uid).mapNotNull { it.op.clientSyncId?.trim() }.toSet()
    }

    /**
     * Pulls server changes since the stored cursor (optionally bounded to [startMs]..[endMs]) and
     * writes them into the device calendar through the downlink spool. Only an unbounded pull moves
     * the cursor and completes the initial full sync.
     */
    suspend fun pullUserScheduleSync(context: Context, startMs: Long?, endMs: Long?) {
        if (!TokenManager.hasToken()) return
        val prefs = schedulePrefs(context)
        val uid = UserPrefs.storedUserIdForSchedulePrefs(context)
        if (uid <= 0L) return
        val windowed = startMs != null || endMs != null
        var since = prefs.syncSinceVersion
        var snapshot = if (windowed) null else prefs.syncSnapshotVersion
        var resynced = false
        var rounds = 0
        while (rounds++ < MAX_SYNC_ROUNDS) {
            val resp = ApiProvider.service.userScheduleSync(
                UserScheduleSyncReq(
                    sinceVersion = since,
                    snapshotVersion = snapshot,
                    limit = SYNC_PAGE_LIMIT,
                    start_time = startMs,
                    end_time = endMs,
                    startTime = startMs,
                    endTime = endMs,
                ),
            )
            if (resp.code != 200) throw IllegalStateException("schedule sync failed code=${resp.code} msg=${resp.message}")
            val data = resp.data ?: break
            if (data.fullResyncRequired == true && !resynced) {
                resynced = true
                since = 0L
                snapshot = null
                if (!windowed) prefs.clearSyncCursor()
                continue
            }
            val items = data.items.orEmpty()
            SchedulePipelineStore.insertDownlinkRows(context, uid, items.map { gson.toJson(it) })
            drainDownlinks(context, prefs, uid)
            val next = data.nextVersion ?: items.mapNotNull { it.changeSeq }.maxOrNull() ?: since
            since = maxOf(since, next)
            snapshot = data.snapshotVersion?.takeIf { data.snapshotComplete != true }
            if (!windowed) {
                prefs.syncSinceVersion = since
                prefs.syncSnapshotVersion = snapshot
            }
            if (data.hasMore != true) break
        }
        if (windowed) {
            prefs.syncWindowStartMs = startMs
            prefs.syncWindowEndMs = endMs
        } else {
            prefs.initialFullSyncDone = true
        }
    }

    private suspend fun drainDownlinks(context: Context, prefs: ScheduleUserCloudPrefs, uid: Long) {
        val pending = pendingClientSyncIds(context)
        while (true) {
            val rows = SchedulePipelineStore.peekDownlinks(context, uid, DOWNLINK_APPLY_BATCH)
            if (rows.isEmpty()) break
            for (row in rows) {
                runCatching { gson.fromJson(row.itemJson, UserScheduleResp::class.java) }.getOrNull()
                    ?.let { item ->
                        runCatching { applyDownlinkItem(context, prefs, item, pending) }
                            .onFailure { logIfNotCancelled("apply downlink failed csid=${item.clientSyncId}", it) }
                    }
                SchedulePipelineStore.deleteDownlinkById(context, row.id)
            }
        }
    }

    private fun isMailSourceType(sourceType: String?): Boolean =
        sourceType?.trim()?.uppercase(Locale.ROOT) in MAIL_SOURCE_TYPES

    /** Writes one server schedule into the device calendar (or removes it when deleted). */
    private suspend fun applyDownlinkItem(
        context: Context,
        prefs: ScheduleUserCloudPrefs,
        item: UserScheduleResp,
        pendingCsids: Set<String>,
    ) {
        val csid = item.clientSyncId?.trim()?.takeIf { it.isNotEmpty() } ?: return
        if (isRecentlyUserDeleted(csid)) return
        // A local change still waiting to be pushed wins over the server copy.
        if (csid in pendingCsids) return
        val sourceType = item.sourceType?.trim()?.uppercase(Locale.ROOT)
        val remoteId = emailRemoteIdFromScheduleSource(sourceType, item.sourceId)
        if (MailUnbindPurgeBlocklist.shouldBlockDownlinkAnySource(context, csid, remoteId)) return
        val mapped = prefs.androidEventIdFor(csid)?.takeIf { localEventExists(context, it) }
            ?: item.id?.let { prefs.localAndroidEventIdForServerSchedule(it) }?.takeIf { localEventExists(context, it) }
            ?: remoteId?.let { localEventIdForEmailRemoteSourceId(context, it) }?.takeIf { localEventExists(context, it) }
        if (item.deleted == true) {
            mapped?.let { eid ->
                if (!isRemoteThirdPartyEventEditedLocally(context, eid)) forceDeleteLocalCalendarEvent(context, eid)
            }
            forgetClientSyncId(prefs, csid, item.id)
            return
        }
        val version = item.version
        val known = prefs.serverVersionFor(csid)
        if (mapped != null && version != null && known != null && known >= version) return
        val start = item.eventTime ?: return
        val allDay = item.isAllDay == true
        val end = item.eventEndTime?.takeIf { it > start } ?: (start + if (allDay) 86_400_000L else 3_600_000L)
        val reminderMinutes =
            if (item.reminderEnabled == true) {
                item.reminderTime?.let { parseIsoMillis(it) }?.let { ((start - it) / 60_000L).toInt().coerceAtLeast(0) }
            } else {
                null
            }
        val eventId: Long? =
            if (isMailSourceType(sourceType) && remoteId != null && mapped == null) {
                // Mail schedules land in the import calendar under the import registry.
                val calId = getBestWritableCalendarIdForCloudImport(context) ?: return
                val key = if (sourceType == "OUTLOOK") "o|$remoteId" else "g|$remoteId"
                upsertImportedCalendarEvent(
                    context,
                    calId,
                    key,
                    item.title.orEmpty(),
                    item.content.orEmpty(),
                    start,
                    end,
                    allDay,
                    item.serverUpdatedAt,
                    reminderMinutes,
                )
                localEventIdForEmailRemoteSourceId(context, remoteId)
            } else {
                writeDownlinkEvent(context, mapped, item, sourceType, start, end, allDay, reminderMinutes)
            }
        if (eventId == null || eventId <= 0L) return
        ScheduleAndroidSource.ensureDownlinkMirrorUri(context, eventId, sourceType, item.sourceId, csid)
        prefs.putAndroidEventMapping(csid, eventId)
        prefs.putSourceInfo(csid, sourceType, item.sourceId)
        version?.let { prefs.putServerVersion(csid, it) }
        item.id?.let { prefs.putServerScheduleLocalEventMapping(it, eventId) }
        // The written row is what the next diff compares against, so it is not pushed back.
        buildUpsertForAndroidEvent(context, eventId, prefs, forceDirty = true)?.let { (_, op) ->
            prefs.putUpsertStateJson(csid, upsertStateJson(op))
        }
    }

    private fun parseIsoMillis(text: String): Long? =
        runCatching { OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { Instant.parse(text.trim()).toEpochMilli() }.getOrNull()

    private fun writeDownlinkEvent(
        context: Context,
        existingId: Long?,
        item: UserScheduleResp,
        sourceType: String?,
        start: Long,
        end: Long,
        allDay: Boolean,
        reminderMinutes: Int?,
    ): Long? {
        val content = item.content.orEmpty()
        val description = if (sourceType == ScheduleClientSyncId.SOURCE_APP) appendRennorioAppScheduleOriginMarker(content) else content
        val values = ContentValues().apply {
            put(CalendarContract.Events.TITLE, item.title.orEmpty().ifBlank { "Untitled" })
            put(CalendarContract.Events.DESCRIPTION, description)
            put(CalendarContract.Events.DTSTART, start)
            put(CalendarContract.Events.DTEND, end)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            put(
                CalendarContract.Events.EVENT_TIMEZONE,
                if (allDay) "UTC" else item.timezone?.takeIf { it.isNotBlank() } ?: TimeZone.getDefault().id,
            )
            put(CalendarContract.Events.RRULE, rruleForRepeatType(item.repeatType, item.cronExpression))
            put(CalendarContract.Events.HAS_ALARM, if (reminderMinutes != null) 1 else 0)
        }
        val eventId = if (existingId != null) {
            val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existingId)
            if (context.contentResolver.update(uri, values, null, null) > 0) existingId else null
        } else {
            val calId = getBestWritableCalendarId(context) ?: return null
            values.put(CalendarContract.Events.CALENDAR_ID, calId)
            context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)?.lastPathSegment?.toLongOrNull()
        } ?: return null
        replaceEventReminderForImport(context, eventId, reminderMinutes)
        context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
        context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
        return eventId
    }

    private suspend fun listWindow(startMs: Long, endMs: Long): List<UserScheduleResp> {
        val out = ArrayList<UserScheduleResp>()
        var page = 1
        while (page <= MAX_LIST_PAGES) {
            val resp = ApiProvider.service.userScheduleList(ScheduleListReq(startMs, endMs, page, LIST_PAGE_SIZE))
            if (resp.code != 200) throw IllegalStateException("schedule list failed code=${resp.code} msg=${resp.message}")
            val data = resp.data ?: break
            out.addAll(data.content)
            if (userScheduleListPageExhausted(data, page)) break
            page++
        }
        return out
    }

    /**
     * Refreshes the stored versions of [clientSyncIds] from the server list of the window and
     * returns the ids the server reports as deleted.
     */
    suspend fun refreshServerVersionsForClientSyncIds(
        context: Context,
        prefs: ScheduleUserCloudPrefs,
        clientSyncIds: Set<String>,
        winStart: Long,
        winEnd: Long,
    ): Set<String> {
        if (clientSyncIds.isEmpty() || !TokenManager.hasToken()) return emptySet()
        val deleted = LinkedHashSet<String>()
        for (item in listWindow(winStart, winEnd)) {
            val csid = item.clientSyncId?.trim() ?: continue
            if (csid !in clientSyncIds) continue
            if (item.deleted == true) deleted.add(csid) else item.version?.let { prefs.putServerVersion(csid, it) }
        }
        Timber.tag(TAG).d("refreshServerVersions ids=%d deleted=%d ctx=%s", clientSyncIds.size, deleted.size, context.packageName)
        return deleted
    }

    /**
     * List-based refresh of a window: writes the listed schedules into the calendar, and mapped
     * events of the window that the server no longer lists are removed locally (the server deleted
     * them); their upserts are held back for the orphan grace window.
     */
    suspend fun reconcileWindowMappingsWithServerList(
        context: Context,
        prefs: ScheduleUserCloudPrefs,
        windowStartMs: Long,
        windowEndMs: Long,
    ) {
        if (!TokenManager.hasToken()) return
        val listed = listWindow(windowStartMs, windowEndMs)
        val pending = pendingClientSyncIds(context)
        listed.forEach { item ->
            runCatching { applyDownlinkItem(context, prefs, item, pending) }
                .onFailure { logIfNotCancelled("apply list item failed csid=${item.clientSyncId}", it) }
        }
        val listedCsids = listed.mapNotNull { it.clientSyncId?.trim() }.toSet()
        val inWindow = androidEventIdsInWindow(context, windowStartMs, windowEndMs).toSet()
        val orphans = prefs.allAndroidEventMappings().filter { (csid, eid) ->
            eid in inWindow && csid !in listedCsids && csid !in pending && prefs.serverVersionFor(csid) != null
        }
        if (orphans.isEmpty()) return
        markListOrphanUpsertGrace(orphans.keys)
        for ((csid, eid) in orphans) {
            if (!isRemoteThirdPartyEventEditedLocally(context, eid)) forceDeleteLocalCalendarEvent(context, eid)
            forgetClientSyncId(prefs, csid, null)
            prefs.removeServerScheduleMappingsPointingToLocalEvent(eid)
        }
        Timber.tag(TAG).d("list window orphans removed=%d", orphans.size)
    }

    // ---- local calendar ----

    private fun androidEventIdsInWindow(context: Context, startMs: Long, endMs: Long): List<Long> {
        val out = LinkedHashSet<Long>()
        runCatching {
            CalendarContract.Instances.query(
                context.contentResolver,
                arrayOf(CalendarContract.Instances.EVENT_ID),
                startMs,
                endMs,
            )?.use { c ->
                val idIx = c.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID)
                while (c.moveToNext()) c.getLong(idIx).takeIf { it > 0L }?.let { out.add(it) }
            }
        }.onFailure { logIfNotCancelled("instances query failed", it) }
        return out.toList()
    }

    /** Distinct Android event ids with an instance in any of [months]. */
    fun collectDistinctAndroidEventIdsForMonths(context: Context, months: List<LocalDate>): List<Long> {
        val zone = ZoneId.systemDefault()
        val out = LinkedHashSet<Long>()
        for (m in months.map { it.withDayOfMonth(1) }.distinct()) {
            val (s, e) = userScheduleSyncWindowForMonth(m, zone)
            out.addAll(androidEventIdsInWindow(context, s, e))
        }
        return out.toList()
    }

    fun localEventExists(context: Context, eventId: Long): Boolean {
        if (eventId <= 0L) return false
        return runCatching {
            context.contentResolver.query(
                CalendarContract.Events.CONTENT_URI,
                arrayOf(CalendarContract.Events._ID),
                "${CalendarContract.Events._ID}=? AND ${CalendarContract.Events.DELETED}=0",
                arrayOf(eventId.toString()),
                null,
            )?.use { it.moveToFirst() } ?: false
        }.getOrDefault(false)
    }

    /** Deletes one calendar row and its mappings on the device only; nothing is sent. */
    fun deleteOneLocalEvent(context: Context, prefs: ScheduleUserCloudPrefs, eventId: Long): Boolean {
        if (eventId <= 0L) return false
        val deleted = forceDeleteLocalCalendarEvent(context, eventId)
        prefs.allAndroidEventMappings().filterValues { it == eventId }.keys.forEach { prefs.removeAndroidEventMapping(it) }
        prefs.removeServerScheduleMappingsPointingToLocalEvent(eventId)
        return deleted
    }

    private fun clientSyncIdsForEvent(prefs: ScheduleUserCloudPrefs, eventId: Long): List<String> =
        prefs.allAndroidEventMappings().filterValues { it == eventId }.keys.toList()

    /**
     * Deletes the given events locally and queues their cloud deletes (for ids the server knows),
     * then pushes and pulls the month of [selectedDate].
     */
    suspend fun deleteLocalEventsWithCloud(
        context: Context,
        eventIds: List<Long>,
        selectedDate: LocalDate,
        logReason: String,
    ): ScheduleDeleteOutcome = withContext(Dispatchers.IO) {
        val prefs = schedulePrefs(context)
        val ids = eventIds.filter { it > 0L }.distinct()
        val csidsByEvent = ids.associateWith { clientSyncIdsForEvent(prefs, it) }
        val allCsids = csidsByEvent.values.flatten().toSet()
        markRecentlyUserDeleted(allCsids, ids)
        val (winStart, winEnd) = userScheduleSyncWindowForMonth(selectedDate, ZoneId.systemDefault())
        val goneOnServer = if (TokenManager.hasToken()) alreadyDeletedOnServer(context, prefs, allCsids, winStart, winEnd) else emptySet()
        val uid = UserPrefs.storedUserIdForSchedulePrefs(context)
        // Queued upserts of these events must not resurrect them.
        SchedulePipelineStore.deleteUplinksForEventIds(context, uid, ids.toSet())
        var deletedRows = 0
        for (eid in ids) {
            for (csid in csidsByEvent[eid].orEmpty()) {
                val v = prefs.serverVersionFor(csid)
                if (csid in goneOnServer || v == null) {
                    forgetClientSyncId(prefs, csid, null)
                } else {
                    enqueuePendingOp(context, prefs, userScheduleDeleteOp(csid, v), eid)
                }
            }
            cleanupCloudImportAfterUserDeletedLocalEvent(context, eid)
            if (forceDeleteLocalCalendarEvent(context, eid)) deletedRows++
            prefs.removeServerScheduleMappingsPointingToLocalEvent(eid)
        }
        val rejected = if (TokenManager.hasToken()) afterCrudSync(context, selectedDate, winStart, winEnd) else emptyList()
        val remaining = SchedulePipelineStore.listUplinks(context, uid).count { it.eventId in ids }
        val flushed = TokenManager.hasToken() && remaining == 0
        ScheduleOpLog.log(
            context,
            "delete",
            if (deletedRows > 0) "ok" else "fail",
            logReason,
            ids.firstOrNull(),
            allCsids.firstOrNull(),
            extra = "rows=$deletedRows ids=${ids.size} cloud=$flushed",
        )
        ScheduleDeleteOutcome(deletedRows, flushed, ids, rejected)
    }

    // ---- mail providers ----

    private suspend fun boundMailSources(context: Context): List<ImportedScheduleSource> = buildList {
        if (UserPrefs.isGmailBound(context)) add(ImportedScheduleSource.GOOGLE)
        if (UserPrefs.isOutlookBound(context)) add(ImportedScheduleSource.OUTLOOK)
    }

    /**
     * Removes import copies that a native provider mirror has since replaced, for each bound mail
     * account; their mappings go with them so the cloud row is not deleted.
     */
    suspend fun reconcileLateMailProviderMirrorsForBoundAccounts(context: Context, prefs: ScheduleUserCloudPrefs) {
        for (source in boundMailSources(context)) {
            val removed = reconcileLateMailProviderMirrors(context, source)
            for (eid in removed) {
                clientSyncIdsForEvent(prefs, eid).forEach { prefs.removeAndroidEventMapping(it) }
                prefs.removeServerScheduleMappingsPointingToLocalEvent(eid)
            }
        }
    }

    /**
     * Mail provider rows are the authority for their schedules: a mirrored row that the provider
     * removed queues a cloud DELETE, and one it changed (newer dtstamp) queues an upsert.
     */
    suspend fun reconcileMailProviderAuthorityBeforeCloudSync(
        context: Context,
        prefs: ScheduleUserCloudPrefs,
        windowStartMs: Long,
        windowEndMs: Long,
    ) {
        if (boundMailSources(context).isEmpty()) return
        var deletes = 0
        for (csid in prefs.allAndroidEventMappings().keys) {
            val syncId = prefs.providerSyncIdFor(csid) ?: continue
            val row = context.findProviderEventBySyncId(syncId)
            if (row == null) {
                if (prefs.providerPresentFor(csid) == true) {
                    prefs.serverVersionFor(csid)?.let { v ->
                        enqueuePendingOp(context, prefs, userScheduleDeleteOp(csid, v), prefs.androidEventIdFor(csid))
                        deletes++
                    }
                    prefs.putProviderRevision(csid, syncId, null, false)
                }
                continue
            }
            val seen = prefs.providerRevisionMsFor(csid)
            val stamp = row.dtStampMillis
            if (stamp != null && (seen == null || stamp > seen)) {
                maybeEnqueueUpsertIfLocalCalendarDiffersFromLastPush(context, prefs, row.eventId)
                prefs.putProviderRevision(csid, syncId, stamp, true)
            }
        }
        Timber.tag(TAG).d("provider authority window=%d..%d deletes=%d", windowStartMs, windowEndMs, deletes)
    }

    /** Queues upserts for the window's calendar events that no clientSyncId maps yet. */
    suspend fun pushUnsyncedLocalCalendarEventsBeforeSync(
        context: Context,
        prefs: ScheduleUserCloudPrefs,
        windowStartMs: Long,
        windowEndMs: Long,
    ) {
        val mapped = prefs.allAndroidEventMappings().values.toSet()
        for (eid in androidEventIdsInWindow(context, windowStartMs, windowEndMs)) {
            if (eid in mapped || isRecentlyUserDeletedEvent(eid)) continue
            val snap = context.readCalendarEventPushSnapshot(eid) ?: continue
            if (!snap.calendarCanWrite) continue
            val (_, op) = buildUpsertForAndroidEvent(context, eid, prefs, forceDirty = true) ?: continue
            enqueuePendingOp(context, prefs, op, eid)
        }
    }

    suspend fun disconnectMailCalendarAuthAfterUnbind(context: Context, source: ImportedScheduleSource) {
        runCatching {
            when (source) {
                ImportedScheduleSource.GOOGLE -> disconnectGmailCalendarAuth(context)
                ImportedScheduleSource.OUTLOOK -> disconnectOutlookCalendarAuth(context)
            }
        }.onFailure { logIfNotCancelled("disconnect $source calendar auth failed", it) }
    }

    /** Imports the user edited locally stay on the device after an unbind. */
    fun shouldRetainEditedMailImportOnUnbind(context: Context, eventId: Long): Boolean =
        isRemoteThirdPartyEventEditedLocally(context, eventId)

    fun shouldIncludeEventInMailUnbind(
        context: Context,
        source: ImportedScheduleSource,
        eventId: Long,
        clientSyncId: String?,
        prefs: ScheduleUserCloudPrefs,
    ): Boolean {
        if (eventId <= 0L || isNativeMailProviderSyncEvent(context, eventId)) return false
        val sourceType = clientSyncId?.let { prefs.sourceTypeFor(it) }
        if (sourceType != null && isMailSourceType(sourceType)) {
            val typeSource = if (sourceType == "OUTLOOK") ImportedScheduleSource.OUTLOOK else ImportedScheduleSource.GOOGLE
            return typeSource == source &&
                emailRemoteSourceIdBelongsToMailSource(
                    context,
                    source,
                    eventId,
                    emailRemoteIdFromScheduleSource(sourceType, prefs.sourceIdFor(clientSyncId)),
                )
        }
        return resolveImportedScheduleSource(context, eventId) == source
    }

    internal fun buildDeletePurgeTarget(context: Context, prefs: ScheduleUserCloudPrefs, eventId: Long): MailUnbindPurgeTarget {
        val csids = clientSyncIdsForEvent(prefs, eventId).ifEmpty {
            listOfNotNull(prefs.clientSyncIdForEventId(eventId))
        }
        Timber.tag(TAG).d("purge target eventId=%d csids=%d pkg=%s", eventId, csids.size, context.packageName)
        return MailUnbindPurgeTarget(eventId = eventId, deleteOp = null, clientSyncIds = csids)
    }

    internal fun collectMailUnbindPurgeTargets(
        context: Context,
        source: ImportedScheduleSource,
        prefs: ScheduleUserCloudPrefs,
    ): List<MailUnbindPurgeTarget> {
        val seeds = prefs.allAndroidEventMappings()
            .filter { (csid, eid) -> shouldIncludeEventInMailUnbind(context, source, eid, csid, prefs) }
            .values
            .distinct()
        val ids = LinkedHashSet<Long>(seeds)
        ids.addAll(collectUserScheduleMirrorIdsForMailUnbind(context, source, prefs, seeds))
        return ids
            .filterNot { shouldRetainEditedMailImportOnUnbind(context, it) }
            .filterNot { isNativeMailProviderSyncEvent(context, it) }
            .filter { localEventExists(context, it) }
            .map { buildDeletePurgeTarget(context, prefs, it) }
    }

    /**
     * Deletes the unbind targets locally, blocks their ids from coming back down, queues their
     * cloud deletes and pushes them.
     */
    internal suspend fun purgeMailUnbindTargets(
        context: Context,
        targets: List<MailUnbindPurgeTarget>,
        notifyDate: LocalDate,
        prefs: ScheduleUserCloudPrefs,
        source: ImportedScheduleSource,
    ): ScheduleDeleteOutcome {
        val csids = targets.flatMap { it.clientSyncIds }.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        val remoteIds = LinkedHashSet<String>()
        for (t in targets) {
            cloudImportEmailSourceIdForLocalEvent(context, t.eventId)?.let { remoteIds.add(it) }
            t.clientSyncIds.forEach { c ->
                emailRemoteIdFromScheduleSource(prefs.sourceTypeFor(c), prefs.sourceIdFor(c))?.let { remoteIds.add(it) }
            }
        }
        MailUnbindPurgeBlocklist.recordPurged(context, source, csids, remoteIds)
        markRecentlyUserDeleted(csids, targets.map { it.eventId })
        var deletedRows = 0
        for (t in targets) {
            t.deleteOp?.let { enqueuePendingOp(context, prefs, it, t.eventId) }
            if (forceDeleteLocalCalendarEvent(context, t.eventId)) deletedRows++
            clearCloudImportRegistryStateAfterMailUnbind(context, t.eventId)
            t.clientSyncIds.forEach { c -> if (t.deleteOp == null) forgetClientSyncId(prefs, c, null) else prefs.removeAndroidEventMapping(c) }
            prefs.removeServerScheduleMappingsPointingToLocalEvent(t.eventId)
        }
        var flushed = false
        if (TokenManager.hasToken()) {
            flushed = runCatching { flushPendingOps(context, prefs).remaining == 0 }
                .onFailure { logIfNotCancelled("purge unbind flush failed", it) }
                .getOrDefault(false)
        }
        val rejected = prefs.takeAllPushRejectedMessages()
        ScheduleOpLog.log(
            context,
            "unbind_purge",
            if (flushed) "ok" else "fail",
            "cloud",
            extra = "source=$source date=$notifyDate rows=$deletedRows targets=${targets.size}",
        )
        return ScheduleDeleteOutcome(deletedRows, flushed, targets.map { it.eventId }, rejected)
    }

    // Queues a cloud upsert for an event just created in the app, and pushes pending operations at
    // once when a token is present. All work runs on the IO dispatcher inside runCatching, so a
    // failure comes back as a failed Result and is logged unless it is a cancellation.
    /**
     * 在用户刚在应用内创建新日程后调用：
     * 生成云端 upsert → [ScheduleCloudSync.enqueuePendingOp] → 若已登录则 [ScheduleCloudSync.flushPendingOps]。
     * 未生成 upsert 时直接返回，不做 flush。
     */
    suspend fun trackAppCreatedEvent(context: Context, eventId: Long): Result<Unit> =
        withContext(Dispatchers.IO) {
            val prefs = schedulePrefs(context)
            runCatching {
                val result = ScheduleCloudSync.buildUpsertForAndroidEvent(
                    context,
                    eventId,
                    prefs,
                    true,
                )
                if (result != null) {
                    val (_, op) = result
                    // Only an op whose sourceId yields an app logical id gets a local marker URI, and
                    // this happens before the op is queued.
                    ScheduleAndroidSource.appLogicalIdFromSourceId(op.sourceId)?.let { logical ->
                        ScheduleAndroidSource.ensureAppLocalMarkerUriIfEmpty(context, eventId, logical)
                    }
                    ScheduleCloudSync.enqueuePendingOp(context, prefs, op, eventId)
                    if (TokenManager.hasToken()) {
                        ScheduleCloudSync.flushPendingOps(context, prefs)
                    }
                }
            }.onFailure {
                logIfNotCancelled("enqueue/flush create failed eventId=$eventId", it)
            }
        }

    // After a local event is edited, this builds an upsert for it, queues it, and pushes the queue at
    // once when a token is present.
    /** 编辑保存后：build 返回 null 则不入队；否则入队，token 在位则立即推。返回服务端拒绝的文案列表。 */
    internal suspend fun markDirtyAfterEdit(context: Context, eventId: Long): List<String> {
        val prefs = schedulePrefs(context)
        try {
            val pair = ScheduleCloudSync.buildUpsertForAndroidEvent(context, eventId, prefs, forceDirty = false)
                ?: return prefs.takeAllPushRejectedMessages()
            ScheduleCloudSync.enqueuePendingOp(context, prefs, pair.second, eventId)
            // Without a token, the op stays queued for a later flush.
            if (TokenManager.hasToken()) {
                ScheduleCloudSync.flushPendingOps(context, prefs)
            }
        } catch (e: Throwable) {
            // Errors are only logged, so the caller still receives the rejection messages.
            logIfNotCancelled("enqueue/flush edit failed eventId=$eventId", e)
        }
        return prefs.takeAllPushRejectedMessages()
    }

    // Wipes this uid's cloud-sync state on the device only, without sending any delete to the server.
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

    // Removes a mail source's imported schedule events after unbind and returns the delete outcome.
    // Targets come from schedule prefs first; if there are none, a scan of local calendar events is
    // used instead, which skips edited imports and native mail-provider events. When a token exists,
    // server versions for the targets' client sync ids are refreshed within the sync window of
    // notifyDate's month. Each target then carries a delete op built from a known version. Cloud
    // import state for the source is cleared on both the empty and non-empty paths.
    /**
     * 解绑后本机清理：收集该邮件源的待删目标，刷新服务端版本后推送删除，最后清理云导入状态（保留已编辑项）。
     */
    internal suspend fun purgeImportedMailSourceAfterUnbind(
      context: Context,
      source: ImportedScheduleSource,
      notifyDate: LocalDate
    ): ScheduleDeleteOutcome {
      val prefs = schedulePrefs(context)
      clearListOrphanUpsertGrace()
      ScheduleCloudSync.disconnectMailCalendarAuthAfterUnbind(context, source)
      var targets = ScheduleCloudSync.collectMailUnbindPurgeTargets(context, source, prefs)
      if (targets.isEmpty()) {
        // Fallback：prefs 中没有该源的目标时，改按本地日历事件扫描待删行。
        val localIds =
          collectLocalEventIdsForMailUnbind(context, source)
            .filterNot { ScheduleCloudSync.shouldRetainEditedMailImportOnUnbind(context, it) }
            .filterNot { eid -> isNativeMailProviderSyncEvent(context, eid) }
        if (localIds.isNotEmpty()) {
          Timber.tag("ScheduleCloudSync").w(
            "%s",
            "purgeImportedMailSourceAfterUnbind source=$source: fallback calendar purge ids=${localIds.size}"
          )
          // Only ids whose local event still exists become targets; if none do, targets stays empty
          // and the no-target branch below runs.
          targets =
            localIds
              .filter { eid -> ScheduleCloudSync.localEventExists(context, eid) }
              .map { eid -> ScheduleCloudSync.buildDeletePurgeTarget(context, prefs, eid) }
        }
      }
      // With no targets, the registry and prefs candidate counts are only logged for diagnosis, and a
      // fixed empty outcome is returned after clearing import state.
      if (targets.isEmpty()) {
        val registryMatched = listLocalEventIdsForImportedMailSource(context, source).size
        val prefsCandidates =
          prefs.allAndroidEventMappings().entries.count { (_, eventId) ->
            ScheduleCloudSync.shouldIncludeEventInMailUnbind(
              context = context,
              source = source,
              eventId = eventId,
              clientSyncId = prefs.clientSyncIdForEventId(eventId),
              prefs = prefs
            )
          }
        Timber.tag("ScheduleCloudSync").w(
          "%s",
          "purgeImportedMailSourceAfterUnbind source=$source: no targets (registry=$registryMatched prefsCandidates=$prefsCandidates uid=${UserPrefs.storedUserIdForSchedulePrefs(context)})"
        )
        val emptyOutcome = ScheduleDeleteOutcome(0, true, emptyList())
        clearCloudImportStateForMailSourcePreservingEdited(context, source)
        return emptyOutcome
      }
      if (targets.isNotEmpty()) {
        // Ids are trimmed and blank ones dropped; the set removes duplicates shared by several
        // targets.
        val clientSyncIds =
          targets
            .flatMap { it.clientSyncIds }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        val zone = ZoneId.systemDefault()
        // The window is keyed by month start, so a notifyDate on day 17 becomes day 1 of the same
        // month.
        val normalizedMonth = notifyDate.withDayOfMonth(1)
        val range = ScheduleCloudSync.userScheduleSyncWindowForMonth(normalizedMonth, zone)
        val rangeFrom = range.first
        val rangeTo = range.second
        if (TokenManager.hasToken() && clientSyncIds.isNotEmpty()) {
          // A refresh failure is logged and not rethrown, so deletion still proceeds with whatever
          // versions prefs already hold.
          runCatching {
            ScheduleCloudSync.refreshServerVersionsForClientSyncIds(
              context,
              prefs,
              clientSyncIds,
              rangeFrom,
              rangeTo
            )
          }.onFailure { err ->
            logIfNotCancelled("purge unbind refresh delete baseVersion failed", err)
          }
        }
      }
      val targetsWithOp =
        targets.map { target ->
          val op =
            target.clientSyncIds.firstNotNullOfOrNull { cid ->
              prefs.serverVersionFor(cid)?.let { v -> ScheduleCloudSync.userScheduleDeleteOp(cid, v) }
            }
          target.copy(deleteOp = op)
        }
      Timber.tag("ScheduleCloudSync").d(
        "purgeImportedMailSourceAfterUnbind source=$source targets=${targetsWithOp.size}"
      )
      val outcome = ScheduleCloudSync.purgeMailUnbindTargets(context, targetsWithOp, notifyDate, prefs, source)
      // Runs after the purge and keeps edited items, as on the empty-target path.
      clearCloudImportStateForMailSourcePreservingEdited(context, source)
      return outcome
    }

    /**
     * Reads schedule prefs from the context and delegates; nothing is returned.
     */
    internal suspend fun reconcileLateMailProviderMirrorsAfterBind(context: Context) {
        val prefs = schedulePrefs(context)
        ScheduleCloudSync.reconcileLateMailProviderMirrorsForBoundAccounts(context, prefs)
    }

    /**
     * Cloud sync for the schedule screen. It flushes pending ops, reconciles provider mirrors and pushes
     * local events (sync API only), refreshes the window from the server, and then flushes again.
     * Returns the collected push-rejected messages.
     */
    suspend fun onScheduleScreenCloudSync(
        context: Context,
        useSyncApi: Boolean,
        windowStartMs: Long,
        windowEndMs: Long,
    ): List<String> {
        val prefs = schedulePrefs(context)
        // Computed once before any flush or pull. When true, the pull below gets null bounds instead
        // of the window. It can only be true with the sync API.
        val fullBootstrap = useSyncApi && shouldUseFullSyncBootstrap(prefs)
        if (shouldSuppressUpsertPush()) {
            Timber.tag("ScheduleCloudSync").d("onScheduleScreenCloudSync: skip upsert push (post-delete suppress)")
        } else {
            // Each step catches and logs its own failure, so a failing step never stops the later
            // ones.
            runCatching { flushPendingOps(context, prefs) }
                .onFailure { e -> logIfNotCancelled("flush pending ops before pull failed", e) }
            if (useSyncApi) {
                runCatching {
                    reconcileLateMailProviderMirrorsForBoundAccounts(context, prefs)
                }.onFailure { e -> logIfNotCancelled("late provider mirror reconcile failed", e) }
                runCatching { reconcileMailProviderAuthorityBeforeCloudSync(context, prefs, windowStartMs, windowEndMs) }
                    .onFailure { e -> logIfNotCancelled("provider authority reconcile failed", e) }
                // Sends the provider DELETE ops before unsynced local events are pushed.
                runCatching { flushPendingOps(context, prefs) }
                    .onFailure { e -> logIfNotCancelled("flush provider DELETE ops failed", e) }
                runCatching { pushUnsyncedLocalCalendarEventsBeforeSync(context, prefs, windowStartMs, windowEndMs) }
                    .onFailure { e -> logIfNotCancelled("push before initial sync failed", e) }
                runCatching { flushPendingOps(context, prefs) }
                    .onFailure { e -> logIfNotCancelled("flush pending ops before pull failed", e) }
            }
        }
        if (!useSyncApi) {
            runCatching {
                reconcileWindowMappingsWithServerList(context, prefs, windowStartMs, windowEndMs)
            }.onFailure { e -> logIfNotCancelled("list window refresh failed", e) }
        } else {
            runCatching {
                pullUserScheduleSync(
                    context,
                    if (fullBootstrap) null else windowStartMs,
                    if (fullBootstrap) null else windowEndMs,
                )
            }.onFailure { e -> logIfNotCancelled("sync window failed", e) }
        }
        // Suppression is checked again after the pull. While it holds, the trailing flush is skipped,
        // but push-rejected messages are still returned.
        if (shouldSuppressUpsertPush()) {
            return prefs.takeAllPushRejectedMessages()
        }
        runCatching { flushPendingOps(context, prefs) }
            .onFailure { e -> logIfNotCancelled("flush pending ops after pull failed", e) }
        return prefs.takeAllPushRejectedMessages()
    }
}
