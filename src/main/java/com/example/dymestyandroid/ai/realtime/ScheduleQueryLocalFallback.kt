/*
 * Uses keyword matching to decide whether a user message asks to see schedules, and can answer
 * such a question from the device calendar. loadTodayScheduleQueryResult checks READ_CALENDAR,
 * computes the bounds of the current local day and has queryInstances read calendar instances in
 * that window. queryInstances drops all-day events that do not cover the day or that come from
 * calendars SystemHolidayCalendar flags. It then formats times as zone-less wall-clock strings and
 * sorts by them. The result is capped at 50 items, with count fields describing any truncation.
 */
package com.example.dymestyandroid.ai.realtime

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract

import androidx.core.content.ContextCompat

import com.example.dymestyandroid.schedule.cloud.SystemHolidayCalendar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * 用户像在问日程时，在本地按「今天」读系统日历。
 */
object ScheduleQueryLocalFallback {

    /**
     * Fixed-width with no offset or zone, so strings from one zone sort chronologically as text;
     * 9:30 am becomes "…T09:30:00".
     */
    private val wallClockFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

    /**
     * Any of these rejects the message even if a schedule word and a query word also appear.
     * Matching is a case-insensitive substring test, so "add " and "edit " match only when
     * followed by a space.
     */
    private val createHints = listOf(
        "创建", "新建", "添加", "帮我建", "create", "add ", "追加", "作って", "作る",
    )

    private val mutationHints = listOf(
        "删除", "删掉", "删了", "取消", "修改", "更新", "更改",
        "改成", "改到", "改一下", "delete", "remove", "cancel", "update",
        "reschedule", "edit ",
    )

    /**
     * At least one of these must appear before any query signal is considered.
     */
    private val scheduleHints = listOf(
        "日程", "予定", "schedule", "agenda", "calendar", "安排",
    )

    private val queryHints = listOf(
        "什么", "哪些", "有没有", "查询", "查", "看看", "现在",
        "what", "list", "show", "which", "any", "何", "どれ", "ある", "教えて",
    )

    /**
     * Matches a bare request such as "今天的日程？" or "my schedule", with at most one trailing
     * punctuation mark; any other text before or after fails the anchors.
     */
    private val pureQueryTail = Regex(
        "^(今天|今日|本日|我的|俺の|my\\s+)?\\s*(的\\s*)?(日程|予定|schedule|agenda)\\s*[?？!！。.]?$",
        RegexOption.IGNORE_CASE,
    )

    fun looksLikeScheduleQueryAsk(message: String): Boolean {
        val m = message.trim()
        if (m.isEmpty()) return false
        // The create and mutation checks run first, so "删除今天的日程" returns false even though it
        // contains 日程 and 今天.
        if (createHints.any { m.contains(it, ignoreCase = true) }) return false
        if (mutationHints.any { m.contains(it, ignoreCase = true) }) return false
        if (scheduleHints.none { m.contains(it, ignoreCase = true) }) return false
        if (queryHints.any { m.contains(it, ignoreCase = true) }) return true
        // Without an explicit query word, a trailing question particle right after the schedule
        // word also counts as asking.
        if (m.contains("予定は") || m.contains("日程呢") || m.contains("日程吗")) return true
        if (pureQueryTail.containsMatchIn(m)) return true
        return false
    }

    fun hasReadCalendarPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /** 设备本地「今天」的日程。 */
    fun loadTodayScheduleQueryResult(context: Context): VoiceScheduleQueryResult? {
        // Returns null rather than an empty result when permission is missing or the query throws,
        // so callers can tell "could not read" apart from "nothing today".
        if (!hasReadCalendarPermission(context)) return null
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // The window runs from today's local midnight to tomorrow's, with the end exclusive; on a
        // daylight-saving change day it spans 23 or 25 hours.
        val startZ = today.atStartOfDay(zone)
        val endZ = today.plusDays(1).atStartOfDay(zone)
        val startMs = startZ.toInstant().toEpochMilli()
        val endMs = endZ.toInstant().toEpochMilli()
        val listAll = runCatching { queryInstances(context, startMs, endMs, zone, today) }.getOrNull()
            ?: return null
        val startLocal = startZ.toLocalDateTime().format(wallClockFmt)
        val endLocal = endZ.toLocalDateTime().format(wallClockFmt)
        // With 73 instances, items holds the first 50 by start time, returnedItemCount is 50,
        // totalCount 73, countComplete false and hasMore true; with 50 or fewer every item is
        // returned, countComplete is true and hasMore is false.
        return VoiceScheduleQueryResult(
            items = listAll.take(50),
            timezone = zone.id,
            rangeLabel = null,
            startLocal = startLocal,
            endLocalExclusive = endLocal,
            returnedItemCount = minOf(listAll.size, 50),
            totalCount = listAll.size,
            countComplete = listAll.size <= 50,
            hasMore = listAll.size > 50,
        )
    }

    /**
     * audit is the day that all-day events must cover. A null cursor yields an empty list, while a
     * missing column throws and the caller turns that into null.
     */
    private fun queryInstances(
        context: Context,
        startMs: Long,
        endMs: Long,
        zone: ZoneId,
        audit: LocalDate,
    ): List<VoiceScheduleQueryItem> {
        val projection = arrayOf(
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
        )
        val cr = context.contentResolver
        val out = ArrayList<VoiceScheduleQueryItem>()
        // Caches the holiday-calendar check by calendar id, so it runs once per id per call
        // however many all-day instances that calendar has.
        val sysHolidayByCalendarId = HashMap<Long, Boolean>()
        CalendarContract.Instances.query(cr, projection, startMs, endMs)?.use { cursor ->
            val colEventId = cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID)
            val colCalendarId = cursor.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID)
            val colTitle = cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
            val colDesc = cursor.getColumnIndexOrThrow(CalendarContract.Instances.DESCRIPTION)
            val colBegin = cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
            val colEnd = cursor.getColumnIndexOrThrow(CalendarContract.Instances.END)
            val colAllDay = cursor.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY)
            while (cursor.moveToNext()) {
                val title = cursor.getString(colTitle)?.trim().orEmpty()
                val begin = cursor.getLong(colBegin)
                val end = cursor.getLong(colEnd)
                val allDay = cursor.getInt(colAllDay) == 1
                // The millisecond window can return all-day events of a neighbouring day, because
                // their UTC-midnight bounds need not line up with local midnight. Only the ones
                // allDayEventCoversCalendarDay accepts for audit are kept.
                if (allDay &&
                    !SystemHolidayCalendar.allDayEventCoversCalendarDay(begin, end, audit)
                ) {
                    continue
                }
                // Only all-day events go through the holiday-calendar test; timed events from the
                // same calendar are always kept.
                if (allDay) {
                    val calId = cursor.getLong(colCalendarId)
                    val isSystemHolidayCal =
                        sysHolidayByCalendarId.getOrPut(calId) {
                            SystemHolidayCalendar.isLikelySystemHolidayCalendar(
                                context,
                                calId,
                                true,
                            )
                        }
                    if (isSystemHolidayCal) continue
                }
                // All-day bounds are stored as UTC midnights, so they are read back in UTC.
                val wallZone: ZoneId = if (allDay) ZoneOffset.UTC else zone
                val startLocalWall = Instant.ofEpochMilli(begin).atZone(wallZone).toLocalDateTime()
                    .format(wallClockFmt)
                val endLocalWall = Instant.ofEpochMilli(end).atZone(wallZone).toLocalDateTime()
                    .format(wallClockFmt)
                if (title.isEmpty() && startLocalWall.isEmpty()) continue
                // occurrenceId joins the event id with the formatted start, so separate
                // occurrences of one recurring event get distinct ids.
                val eventId = cursor.getLong(colEventId)
                // timezone is set to the device zone even for all-day items whose times were read
                // in UTC, and sourceType is always "app".
                out.add(
                    VoiceScheduleQueryItem(
                        occurrenceId = "$eventId:$startLocalWall",
                        logicalScheduleId = eventId,
                        title = title.ifEmpty { null },
                        content = cursor.getString(colDesc)?.trim()?.ifEmpty { null },
                        startTime = startLocalWall,
                        endTime = endLocalWall,
                        timezone = zone.id,
                        sourceType = "app",
                    ),
                )
            }
        }
        // Sorting on the start text works because of the fixed-width format; a null start sorts
        // first as an empty string.
        out.sortBy { it.startTime.orEmpty() }
        return out
    }
}
