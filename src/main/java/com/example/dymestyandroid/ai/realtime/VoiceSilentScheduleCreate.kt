/*
 * Creates a calendar event from a voice client action without opening any screen, writing straight
 * into a device calendar. createFromClientAction launches createAwait on a shared background scope
 * with toasts turned on. createAwait trims the title, wraps createBlocking in runCatching and logs
 * and toasts the outcome. createBlocking checks calendar permission and parses the start and end
 * strings into the device zone through parseClientActionDateTime. It then decides all-day,
 * normalises hours and minutes, resolves reminder minutes, picks a writable calendar, inserts the
 * event and registers the new id for cloud sync.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.Context
import android.widget.Toast
import com.example.dymestyandroid.calendar.getBestWritableCalendarIdForUserEvent
import com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.hasCalendarPermissions
import com.example.dymestyandroid.ui.insertEventDirect
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 语音后台创建日程：不拉起界面，只依赖已授予的日历权限直接写入日历。
 */
object VoiceSilentScheduleCreate {

    private const val TAG = "VoiceClientAction"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later creates; the scope
     * is never cancelled, so launches outlive their caller.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 本地挂钟时间：yyyy-MM-dd HH:mm、yyyy-M-d T H:m 等，可带秒与 AM/PM */
    private val LOOSE_LOCAL_PATTERN =
        Regex("""^(\d{4})-(\d{1,2})-(\d{1,2})[T ](\d{1,2}):(\d{2})(?::(\d{1,2}))?\s*([AaPp][Mm])?$""")

    fun createFromClientAction(
        context: Context,
        title: String,
        startTime: String?,
        endTime: String?,
        location: String?,
        notes: String?,
        reminderEnabled: Boolean,
        reminderMinutesBefore: Int? = null,
        reminderTime: String? = null,
        isAllDay: Boolean? = null,
    ) {
        // The application context lets the launched coroutine keep no reference to the caller's
        // Activity.
        val app = context.applicationContext
        // Returns at once and the Result is dropped, so callers learn the outcome only through the
        // toast and the log.
        scope.launch {
            createAwait(
                context = app,
                title = title,
                startTime = startTime,
                endTime = endTime,
                location = location,
                notes = notes,
                reminderEnabled = reminderEnabled,
                reminderMinutesBefore = reminderMinutesBefore,
                reminderTime = reminderTime,
                isAllDay = isAllDay,
                showToast = true,
            )
        }
    }

    suspend fun createAwait(
        context: Context,
        title: String,
        startTime: String?,
        endTime: String?,
        location: String?,
        notes: String?,
        reminderEnabled: Boolean,
        reminderMinutesBefore: Int? = null,
        reminderTime: String? = null,
        isAllDay: Boolean? = null,
        showToast: Boolean = false,
    ): Result<Long> {
        val app = context.applicationContext
        val cleanTitle = title.trim()
        // A blank title fails before any permission check or calendar work is done.
        if (cleanTitle.isEmpty()) {
            VoiceRtcDiag.w(TAG, "silent schedule create skipped: empty title")
            return Result.failure(IllegalArgumentException("empty title"))
        }
        // Permission, parsing, calendar-selection and insert errors are all captured here as a
        // failed Result instead of being thrown to the caller.
        val result = runCatching {
            createBlocking(
                app = app,
                title = cleanTitle,
                startTime = startTime,
                endTime = endTime,
                location = location,
                notes = notes,
                reminderEnabled = reminderEnabled,
                reminderMinutesBefore = reminderMinutesBefore,
                reminderTime = reminderTime,
                isAllDay = isAllDay,
            )
        }
        result.onSuccess { eventId ->
            VoiceRtcDiag.i(TAG, "silent schedule created eventId=$eventId title=${VoiceRtcDiag.preview(cleanTitle)}")
            if (showToast) {
                // Toasts are shown on the main thread because this coroutine may be running on IO.
                withContext(Dispatchers.Main) {
                    Toast.makeText(app, "已添加日程：$cleanTitle", Toast.LENGTH_SHORT).show()
                }
            }
        }.onFailure { e ->
            VoiceRtcDiag.w(TAG, "silent schedule create failed title=${VoiceRtcDiag.preview(cleanTitle)} err=${e.message}")
            if (showToast) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(app, "添加日程失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
        return result
    }

    private suspend fun createBlocking(
        app: Context,
        title: String,
        startTime: String?,
        endTime: String?,
        location: String?,
        notes: String?,
        reminderEnabled: Boolean,
        reminderMinutesBefore: Int?,
        reminderTime: String?,
        isAllDay: Boolean?,
    ): Long {
        // check throws IllegalStateException, which createAwait turns into a failure result.
        check(hasCalendarPermissions(app)) { "missing calendar permission" }

        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now(zone)
        // A missing or unparseable start becomes the current local time truncated to the minute,
        // while an unparseable end stays null.
        val start = parseDateTime(zone, startTime) ?: now.withSecond(0).withNano(0)
        val end = parseDateTime(zone, endTime)
        // An explicit flag wins over inference, so false keeps a midnight start as a timed event.
        val allDay = isAllDay ?: inferAllDayFromClientAction(start, end)
        val date = start.toLocalDate()
        val startHour: Int
        val startMinute: Int
        var endHour: Int
        var endMinute: Int
        // All-day events carry zero hours and minutes, so only the date is meaningful for them.
        if (allDay) {
            startHour = 0
            startMinute = 0
            endHour = 0
            endMinute = 0
        } else {
            val safeEnd = end ?: start.plusMinutes(30)
            startHour = start.hour
            startMinute = start.minute
            endHour = safeEnd.hour
            endMinute = safeEnd.minute
            // 结束跨天或不晚于开始时，改为开始后 30 分钟
            if (safeEnd.toLocalDate() != date || !safeEnd.toLocalTime().isAfter(start.toLocalTime())) {
                // Example: start 10:00 with end 09:00 gives an end of 10:30. Start 23:50 with no
                // end gives hour 0 minute 20 on the start date.
                val fallbackEnd = start.plusMinutes(30)
                endHour = fallbackEnd.hour
                endMinute = fallbackEnd.minute
            }
        }

        val notesSb = StringBuilder()
        val trimmedNotes = notes?.trim().orEmpty()
        val trimmedLoc = location?.trim().orEmpty()
        // Location reaches the insert only through the notes text, placed on its own line after
        // any notes.
        if (trimmedNotes.isNotEmpty()) notesSb.append(trimmedNotes)
        if (trimmedLoc.isNotEmpty()) {
            if (notesSb.isNotEmpty()) notesSb.append('\n')
            notesSb.append(trimmedLoc)
        }
        val finalNotes = notesSb.toString()

        // For all-day events, an absolute reminder time is measured against midnight of the start
        // date.
        val reminderForStart = if (allDay) start.toLocalDate().atStartOfDay() else start
        val pickedReminderMinutes = resolveReminderMinutesBefore(
            reminderEnabled = reminderEnabled,
            reminderMinutesBefore = reminderMinutesBefore,
            reminderTime = reminderTime,
            startDt = reminderForStart,
            parseDateTime = { raw -> parseDateTime(zone, raw) },
        )

        // The Gmail-bound preference steers both the calendar choice and the insert call.
        val useGmail = UserPrefs.isGmailBound(app)
        val calId = getBestWritableCalendarIdForUserEvent(app, useGmail)
            ?: error("no writable calendar")

        VoiceRtcDiag.d(
            TAG,
            "silent insert calId=$calId date=$date allDay=$allDay (serverFlag=$isAllDay) $startHour:$startMinute-$endHour:$endMinute reminder=$pickedReminderMinutes serverReminderTime=$reminderTime minutesBefore=$reminderMinutesBefore localZone=${zone.id}",
        )

        // A null id from the insert is turned into a failure by the elvis error.
        val eventId = withContext(Dispatchers.IO) {
            insertEventDirect(
                app,
                calId,
                title,
                finalNotes,
                date,
                allDay,
                startHour,
                startMinute,
                endHour,
                endMinute,
                pickedReminderMinutes,
                useGmail,
            )
        } ?: error("insertEventDirect returned null")

        // Reached only with a non-null id, so failed inserts are never tracked.
        ScheduleCloudSync.trackAppCreatedEvent(app, eventId)
        return eventId
    }

    private fun parseDateTime(zone: ZoneId, raw: String?): LocalDateTime? =
        parseClientActionDateTime(raw, zone)

    /**
     * 服务端未给出全天标记时的推断：开始为零点，且结束为空或为不早于开始日期的零点。
     */
    internal fun inferAllDayFromClientAction(startDt: LocalDateTime, endDt: LocalDateTime?): Boolean {
        // Example: a start at 00:00 with an end at 00:00 the next day infers all-day. A start at
        // 00:00 with an end at 09:00, or with an end date before the start date, does not.
        if (startDt.toLocalTime() != LocalTime.MIDNIGHT) return false
        if (endDt == null) return true
        return endDt.toLocalTime() == LocalTime.MIDNIGHT && !endDt.toLocalDate().isBefore(startDt.toLocalDate())
    }

    /**
     * Tries the parsers from most to least specific and returns the first success; blank or
     * unmatched input returns null.
     */
    internal fun parseClientActionDateTime(raw: String?, zone: ZoneId): LocalDateTime? {
        if (raw.isNullOrBlank()) return null
        val text = raw.trim()

        var result = runCatching {
            // Text carrying an offset or zone id is converted to the same instant in the device
            // zone; purely local text is taken as it stands.
            OffsetDateTime.parse(text).atZoneSameInstant(zone).toLocalDateTime()
        }
        if (result.isSuccess) return result.getOrNull()

        result = runCatching {
            ZonedDateTime.parse(text).withZoneSameInstant(zone).toLocalDateTime()
        }
        if (result.isSuccess) return result.getOrNull()

        result = runCatching {
            LocalDateTime.parse(text)
        }
        if (result.isSuccess) return result.getOrNull()

        result = runCatching {
            // error makes a null from the loose parser count as a failure, so the method falls
            // through to null.
            parseLooseLocalDateTime(text) ?: error("unparseable")
        }
        if (result.isSuccess) return result.getOrNull()

        return null
    }

    private fun parseLooseLocalDateTime(text: String): LocalDateTime? {
        // The anchored pattern accepts single-digit month, day and hour, a space or T separator,
        // optional seconds and an optional AM/PM suffix.
        val m = LOOSE_LOCAL_PATTERN.matchEntire(text) ?: return null
        // Absent optional groups destructure as empty strings, so seconds default to 0 and ap
        // matches neither branch.
        val (y, mo, d, h0, min, sec, ampm) = m.destructured
        var hour = h0.toIntOrNull() ?: return null
        val ap = ampm.uppercase(Locale.ROOT)
        // 12 AM becomes hour 0 and 1–11 PM gain 12; 12 PM stays 12, and an hour already above 12
        // is left unchanged with PM.
        if (ap == "AM") {
            if (hour == 12) hour = 0
        } else if (ap == "PM") {
            if (hour < 12) hour += 12
        }
        // Out-of-range values such as month 13 or hour 24 make LocalDateTime.of throw, which
        // yields null.
        return runCatching {
            LocalDateTime.of(
                y.toInt(),
                mo.toInt(),
                d.toInt(),
                hour,
                min.toInt(),
                sec.toIntOrNull() ?: 0,
            )
        }.getOrNull()
    }

    private fun resolveReminderMinutesBefore(
        reminderEnabled: Boolean,
        reminderMinutesBefore: Int?,
        reminderTime: String?,
        startDt: LocalDateTime,
        parseDateTime: (String?) -> LocalDateTime?,
    ): Int? {
        // A disabled reminder returns null whatever the other inputs are.
        if (!reminderEnabled) return null
        // 优先使用显式的提前分钟数
        if (reminderMinutesBefore != null && reminderMinutesBefore >= 0) {
            return reminderMinutesBefore
        }
        // 其次从绝对时间计算提前分钟数
        if (!reminderTime.isNullOrBlank()) {
            // An unparseable reminder time falls back to the 10-minute default.
            val remindAt = parseDateTime(reminderTime) ?: return 10
            // Example: start 10:00 with a reminder at 09:45 gives 15. A reminder after the start
            // gives a negative span, which is clamped to 0.
            return Duration.between(remindAt, startDt).toMinutes().toInt().coerceAtLeast(0)
        }
        // 默认提前 10 分钟提醒
        return 10
    }
}
