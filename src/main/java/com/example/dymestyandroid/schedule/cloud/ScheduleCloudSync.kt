/*
 * Holds process-wide state and helpers for schedule cloud sync: in-memory sets of recently deleted
 * clientSyncIds and Android event ids, a deadline that suppresses upsert pushes after a delete,
 * and grace deadlines for list orphan clientSyncIds. The mark functions fill this state, and the
 * is, should and active readers consult it. None of it is persisted, so it resets when the process
 * restarts. Other helpers resolve per-user prefs, build an event id to source type map, log
 * failures that are not cancellations, and decide when paging of the user schedule list stops.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context

import com.example.dymestyandroid.api.ApiResponse
import com.example.dymestyandroid.api.TokenManager
import com.example.dymestyandroid.api.UserSchedulePageResp
import com.example.dymestyandroid.api.UserSchedulePushResp
import com.example.dymestyandroid.storage.UserPrefs
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
