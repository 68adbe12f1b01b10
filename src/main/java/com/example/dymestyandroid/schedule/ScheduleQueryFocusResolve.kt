/*
 * Turns a voice-assistant schedule result (a queried item or a created draft) into a calendar
 * focus: an optional local event id plus an epoch day. The day comes from the parsed start time,
 * or from today when that time does not parse. The pure resolver gets its lookups through
 * ScheduleQueryFocusDeps, and the Context overload builds those lookups from a permission check,
 * per-user cloud prefs and CalendarContract queries. For a query item, the event id is sought in
 * order: the mapped server id, then the logical id as a local id, then a same-day title match
 * within two minutes.
 */
package com.example.dymestyandroid.schedule

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import com.example.dymestyandroid.ai.realtime.VoiceScheduleCreateDraft
import com.example.dymestyandroid.ai.realtime.VoiceScheduleQueryItem
import com.example.dymestyandroid.ai.realtime.VoiceSilentScheduleCreate
import com.example.dymestyandroid.schedule.cloud.ScheduleUserCloudPrefs
import com.example.dymestyandroid.storage.UserPrefs
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs

/**
 * 将语音查询命中日程解析为日历 Focus（含本地日历标题+时刻 fallback）。
 */
fun resolveScheduleQueryFocus(
    item: VoiceScheduleQueryItem,
    deps: ScheduleQueryFocusDeps,
): ScheduleFocusRequest.Focus {
    // When startTime does not parse, the focus still lands on deps.today.
    val itemDate = VoiceSilentScheduleCreate.parseClientActionDateTime(item.startTime, deps.zone)
        ?.toLocalDate()
        ?: deps.today
    val epochDay = itemDate.toEpochDay()
    // Without calendar read permission, no lookup is attempted and only the day is returned.
    if (!deps.hasReadPermission) {
        return ScheduleFocusRequest.Focus(null, epochDay)
    }
    var id: Long? = null
    // Null or non-positive logical ids count as absent and skip straight to title matching.
    val logicalId = item.logicalScheduleId?.takeIf { it > 0L }
    if (logicalId != null) {
        id = deps.mapServerToLocal(logicalId)?.takeIf { it > 0L }
        // With no stored mapping, the logical id is accepted as a local event id only if a
        // non-deleted event with that _ID exists.
        if (id == null && deps.localEventExists(logicalId)) id = logicalId
    }
    if (id == null) {
        val startMs = VoiceSilentScheduleCreate.parseClientActionDateTime(item.startTime, deps.zone)
            ?.atZone(deps.zone)
            ?.toInstant()
            ?.toEpochMilli()
        if (startMs != null) {
            // The match may still be null, which leaves the focus on the day alone.
            id = deps.matchByTitleAndStartMs(itemDate, item.title, startMs)
        }
    }
    return ScheduleFocusRequest.Focus(id, epochDay)
}

suspend fun resolveScheduleQueryFocus(context: Context, item: VoiceScheduleQueryItem): ScheduleFocusRequest.Focus {
    val app = context.applicationContext
    val zone = ZoneId.systemDefault()
    // Prefs are scoped by the stored user id, so the server-to-local mapping comes from that
    // user's table.
    val uid = UserPrefs.storedUserIdForSchedulePrefs(app)
    val prefs = ScheduleUserCloudPrefs.forUid(app, uid)
    val deps = ScheduleQueryFocusDeps(
        hasReadPermission = ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED,
        mapServerToLocal = { serverId -> prefs.localAndroidEventIdForServerSchedule(serverId) },
        localEventExists = { localId -> localCalendarEventExists(app, localId) },
        matchByTitleAndStartMs = { day, title, startMs ->
            matchLocalEventByTitleAndStart(app, day, title, startMs, zone)
        },
        zone = zone,
    )
    return resolveScheduleQueryFocus(item, deps)
}

/** `createdEventId` 优先，否则 CalendarContract 标题+时刻（±2 分钟）。 */
suspend fun resolveScheduleCreateFocus(
    context: Context,
    draft: VoiceScheduleCreateDraft,
): ScheduleFocusRequest.Focus {
    val app = context.applicationContext
    val zone = ZoneId.systemDefault()
    val start = VoiceSilentScheduleCreate.parseClientActionDateTime(draft.startTime, zone)
    val focusDate = start?.toLocalDate() ?: LocalDate.now(zone)
    val epochDay = focusDate.toEpochDay()
    // A positive createdEventId wins and is returned even without read permission and without
    // checking that the event exists.
    val id = draft.createdEventId?.takeIf { it > 0L }
    if (id != null) return ScheduleFocusRequest.Focus(id, epochDay)
    if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
        return ScheduleFocusRequest.Focus(null, epochDay)
    }
    // Without a parsed start time there is nothing to match against.
    if (start == null) {
        return ScheduleFocusRequest.Focus(null, epochDay)
    }
    val startMs = start.atZone(zone).toInstant().toEpochMilli()
    val eventId = matchLocalEventByTitleAndStart(app, focusDate, draft.title, startMs, zone)
    return ScheduleFocusRequest.Focus(eventId, epochDay)
}

private fun localCalendarEventExists(context: Context, eventId: Long): Boolean {
    if (eventId <= 0L) return false
    // Returns true only when the cursor has a row, and false if the query throws or returns null.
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

private fun matchLocalEventByTitleAndStart(
    context: Context,
    day: LocalDate,
    title: String?,
    startMs: Long,
    zone: ZoneId,
): Long? {
    // Titles are compared trimmed and lowercased, and a blank title returns null without any
    // query.
    val normTitle = title.orEmpty().trim().lowercase()
    if (normTitle.isEmpty()) return null
    // The window runs from local midnight to the next midnight in zone, and Instances yields one
    // row per occurrence, including each repeat of a recurring event.
    val windowStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
    val windowEnd = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    val projection = arrayOf(
        CalendarContract.Instances.EVENT_ID,
        CalendarContract.Instances.TITLE,
        CalendarContract.Instances.BEGIN,
    )
    // Best match found so far is kept even if the cursor fails midway.
    var best: Long? = null
    runCatching {
        CalendarContract.Instances.query(context.contentResolver, projection, windowStart, windowEnd)?.use { c ->
            val idIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID)
            val titleIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
            val beginIdx = c.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
            var bestDelta = Long.MAX_VALUE
            while (c.moveToNext()) {
                val t = c.getString(titleIdx).orEmpty().trim().lowercase()
                if (t != normTitle) continue
                val begin = c.getLong(beginIdx)
                val delta = abs(begin - startMs)
                // With a 10:00 target, rows at 10:01:30 (delta 90000) and 09:59:30 (delta 30000)
                // both qualify and the latter wins; 10:03 (180000) is outside the limit; on equal
                // deltas the earlier row is kept.
                if (delta <= 2 * 60 * 1000L && delta < bestDelta) {
                    bestDelta = delta
                    best = c.getLong(idIdx)
                }
            }
        }
    }
    return best
}
