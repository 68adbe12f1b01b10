/*
 * Classifies all-day calendar events as likely system holiday entries by matching keyword lists
 * against a calendar's display name, name, account type and account name, and decides which
 * calendar days an all-day instance covers. Checks run from strongest to weakest: strong label
 * fragments, Google-account holiday tokens, holiday tokens under a manufacturer account type, and
 * finally plain keywords, which count only for read-only calendars. Callers either pass the
 * metadata directly (or through a push snapshot), or pass a calendar id, in which case the
 * metadata is read from CalendarContract.Calendars and a missing row or failed query yields false.
 * The covering-day test turns instance bounds into dates in UTC or in the device zone, depending
 * on manufacturer, brand and fingerprint. The only state is constant keyword lists, so every call
 * is independent.
 */
package com.example.dymestyandroid.schedule.cloud

import android.content.Context
import android.os.Build
import android.provider.CalendarContract
import com.example.dymestyandroid.calendar.calendarAccessLevelCanInsert
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale

/**
 * Detects Google / OS holiday-style all-day calendars.
 */
object SystemHolidayCalendar {
  /**
   * Weak keywords: consulted only by hasWeakHolidayKeywordInMetadata, and that only matters when
   * the calendar cannot be written.
   */
  private val systemHolidayKeywords =
      listOf(
          "holiday",
          "holidays",
          "festival",
          "节假日",
          "法定节假日",
          "节日",
          "假日"
      )

  /** Strong holiday calendar labels; matched even when the calendar is writable. */
  private val strongHolidaySubstringsInCalendarLabels: List<String> =
      listOf(
          "holidays in ",
          "country holidays",
          "法定假日",
          "法定节假日",
          "国定假日",
          "国定节假日",
          "bank holiday",
          "public holiday",
          "national holiday",
          "state holiday",
          "federal holiday",
          "festivos"
      )

  /**
   * Unpacks the snapshot's calendar fields and applies the same rule as the field-based overload.
   */
  fun isLikelySystemHolidayEvent(snap: ScheduleCalendarEventPushSnapshot): Boolean =
      isLikelySystemHolidayEvent(
          allDay = snap.allDay,
          calendarCanWrite = snap.calendarCanWrite,
          calendarDisplayName = snap.calendarDisplayName,
          calendarName = snap.calendarName,
          calendarAccountType = snap.calendarAccountType,
          calendarAccountName = snap.calendarAccountName,
      )

  fun isLikelySystemHolidayEvent(
      allDay: Boolean,
      calendarCanWrite: Boolean,
      calendarDisplayName: String?,
      calendarName: String?,
      calendarAccountType: String?,
      calendarAccountName: String?,
  ): Boolean {
    // Timed events are never treated as holidays, whatever their calendar is called.
    if (!allDay) return false
    // A strong label wins even for a writable calendar, so a user-editable calendar named with a
    // public-holiday phrase still counts.
    if (hasStrongHolidayCalendarLabel(calendarDisplayName, calendarName, calendarAccountType, calendarAccountName)) {
      return true
    }
    // Google account calendars labelled with holiday tokens.
    if (looksLikeGoogleHolidaySubcalendar(
            calendarDisplayName,
            calendarName,
            calendarAccountType,
            calendarAccountName)) {
      return true
    }
    // OEM-bundled holiday feeds.
    if (looksLikeOemBundledHolidayFeed(
            calendarDisplayName,
            calendarName,
            calendarAccountType,
            calendarAccountName)) {
      return true
    }
    // Weak: read-only calendar with holiday keywords in its metadata.
    return !calendarCanWrite && hasWeakHolidayKeywordInMetadata(
        calendarDisplayName = calendarDisplayName,
        calendarName = calendarName,
        calendarAccountType = calendarAccountType,
        calendarAccountName = calendarAccountName,
    )
  }

  fun isLikelySystemHolidayCalendar(
      context: Context,
      calendarId: Long,
      allDay: Boolean
  ): Boolean {
    // Non-positive ids are rejected before any provider query is made.
    if (!allDay || calendarId <= 0L) return false
    // Null means no matching row, a null cursor or an exception during the query; all of them
    // classify as not a holiday.
    val meta = readCalendarMeta(context, calendarId) ?: return false
    return isLikelySystemHolidayEvent(
        allDay = true,
        calendarCanWrite = meta.canWrite,
        calendarDisplayName = meta.displayName,
        calendarName = meta.name,
        calendarAccountType = meta.accountType,
        calendarAccountName = meta.accountName,
    )
  }

  /**
   * Whether an all-day [CalendarContract.Instances] row covers [day] (half-open `[begin, end)` in milliseconds).
   * On Samsung and Xiaomi-family devices the days are taken in the local zone, elsewhere in UTC.
   */
  fun allDayEventCoversCalendarDay(eventBeginMs: Long, eventEndMsExclusive: Long, day: LocalDate): Boolean {
    // Example: an instance beginning at UTC midnight of day D, read in a zone five hours behind
    // UTC, falls on the evening of D-1, so the zone choice decides which day matches.
    val zone =
        if (allDayInstanceUsesLocalZoneForCoveringDay()) {
          ZoneId.systemDefault()
        } else {
          ZoneOffset.UTC
        }
    val beginDay = Instant.ofEpochMilli(eventBeginMs).atZone(zone).toLocalDate()
    val endDay = Instant.ofEpochMilli(eventEndMsExclusive).atZone(zone).toLocalDate()
    // Half-open range: begin at midnight of D and end at midnight of D+1 gives true for D only,
    // and false for D+1.
    return !day.isBefore(beginDay) && day.isBefore(endDay)
  }

  /**
   * Fields are null when the provider result lacks the column.
   */
  private data class CalendarMeta(
      val accountName: String?,
      val accountType: String?,
      val displayName: String?,
      val name: String?,
      val canWrite: Boolean
  )

  private fun readCalendarMeta(context: Context, calendarId: Long): CalendarMeta? {
    val projection =
        arrayOf(
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.SYNC_EVENTS)
    /**
     * Any exception thrown while querying or reading the cursor becomes null through getOrNull.
     */
    return runCatching {
          context.contentResolver.query(
                  CalendarContract.Calendars.CONTENT_URI,
                  projection,
                  "${CalendarContract.Calendars._ID}=?",
                  arrayOf(calendarId.toString()),
                  null)?.use { cursor ->
                    if (!cursor.moveToFirst()) return@use null
                    // getColumnIndex returns -1 for an absent column, so every read below is
                    // guarded and falls back to null or a default.
                    val accountNameIdx = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
                    val accountTypeIdx = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE)
                    val displayNameIdx = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                    val nameIdx = cursor.getColumnIndex(CalendarContract.Calendars.NAME)
                    val levelIdx =
                        cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)
                    val syncIdx =
                        cursor.getColumnIndex(CalendarContract.Calendars.SYNC_EVENTS)
                    // A missing access-level column is read as 0 before the insert check.
                    val access = if (levelIdx >= 0) cursor.getInt(levelIdx) else 0
                    val syncEvents = if (syncIdx >= 0) cursor.getInt(syncIdx) else 1
                    val insert = calendarAccessLevelCanInsert(access)
                    val canWrite = insert && (syncEvents == 1 || insert)
                    CalendarMeta(
                        accountName =
                            if (accountNameIdx >= 0) cursor.getString(accountNameIdx) else null,
                        accountType =
                            if (accountTypeIdx >= 0) cursor.getString(accountTypeIdx) else null,
                        displayName =
                            if (displayNameIdx >= 0) cursor.getString(displayNameIdx) else null,
                        name = if (nameIdx >= 0) cursor.getString(nameIdx) else null,
                        canWrite = canWrite,
                    )
                  }
            }
        .getOrNull()
  }

  /**
   * Null fields are dropped and the rest are joined with single spaces, so a fragment can span two
   * fields: a display name ending in "country" and a name starting with "holidays" produce
   * "country holidays".
   */
  private fun calendarMetadataHaystack(
      calendarDisplayName: String?,
      calendarName: String?,
      calendarAccountType: String?,
      calendarAccountName: String?
  ): String {
    val joined =
        listOfNotNull(calendarDisplayName, calendarName, calendarAccountType, calendarAccountName)
            .joinToString(" ")
    // Locale.ROOT keeps lowercasing independent of the device language; since every keyword is
    // lowercase, matching is case-insensitive.
    return joined.lowercase(Locale.ROOT)
  }

  private fun hasStrongHolidayCalendarLabel(
      calendarDisplayName: String?,
      calendarName: String?,
      calendarAccountType: String?,
      calendarAccountName: String?
  ): Boolean {
    val haystack =
        calendarMetadataHaystack(calendarDisplayName, calendarName, calendarAccountType, calendarAccountName)
    // All four fields null or empty gives a blank haystack and no match.
    if (haystack.isBlank()) return false
    for (frag in strongHolidaySubstringsInCalendarLabels) {
      if (haystack.contains(frag)) return true
    }
    val type = calendarAccountType
    // Independent of the fragment list: any account type containing "holiday" in any case is a
    // strong signal on its own.
    if (type != null && type.contains("holiday", ignoreCase = true)) return true
    return false
  }

  /**
   * Calendars under a Google account type whose metadata contains holiday tokens.
   */
  private fun looksLikeGoogleHolidaySubcalendar(
      calendarDisplayName: String?,
      calendarName: String?,
      calendarAccountType: String?,
      calendarAccountName: String?
  ): Boolean {
    // Only the account type decides whether this is a Google calendar; the name fields alone never
    // qualify.
    val type = calendarAccountType?.trim().orEmpty()
    if (!type.contains("google", ignoreCase = true)) return false
    val h = calendarMetadataHaystack(calendarDisplayName, calendarName, calendarAccountType, calendarAccountName)
    return h.contains("holiday") ||
        h.contains("holidays") ||
        h.contains("法定") ||
        h.contains("国定") ||
        h.contains("节假日") ||
        h.contains("节日")
  }

  private fun looksLikeOemBundledHolidayFeed(
      calendarDisplayName: String?,
      calendarName: String?,
      calendarAccountType: String?,
      calendarAccountName: String?
  ): Boolean {
    // Manufacturer tokens are matched as substrings of the trimmed, lowercased account type.
    val typeLower = calendarAccountType?.trim()?.lowercase(Locale.ROOT).orEmpty()
    val oemTypeTokens =
        listOf("samsung", "huawei", "honor", "oppo", "vivo", "oneplus", "realme", "xiaomi", "redmi", "poco")
    if (oemTypeTokens.any { typeLower.contains(it) }) {
      val h = calendarMetadataHaystack(calendarDisplayName, calendarName, calendarAccountType, calendarAccountName)
      // Substring matching makes "fest" also match longer words containing it, such as "festival".
      val donor = listOf("holiday", "holidays", "节日", "节假日", "法定", "国定", "vacation", "fest")
      return donor.any { h.contains(it) }
    }
    return false
  }

  private fun hasWeakHolidayKeywordInMetadata(
      calendarDisplayName: String?,
      calendarName: String?,
      calendarAccountType: String?,
      calendarAccountName: String?
  ): Boolean {
    val haystack =
        calendarMetadataHaystack(calendarDisplayName, calendarName, calendarAccountType, calendarAccountName)
    // Plain substring test over the joined metadata against the weak keyword list.
    return systemHolidayKeywords.any { keyword -> haystack.contains(keyword) }
  }

  /**
   * Matches when the manufacturer or brand equals one of the names, or when the build fingerprint
   * contains one of the marker substrings.
   */
  private fun isXiaomiFamilyDeviceForCalendarAllDayQuirk(): Boolean {
    val m = Build.MANUFACTURER.orEmpty()
    val b = Build.BRAND.orEmpty()
    val fp = Build.FINGERPRINT.orEmpty()
    return m.equals("xiaomi", ignoreCase = true) ||
        m.equals("redmi", ignoreCase = true) ||
        m.equals("poco", ignoreCase = true) ||
        b.equals("xiaomi", ignoreCase = true) ||
        b.equals("redmi", ignoreCase = true) ||
        b.equals("poco", ignoreCase = true) ||
        fp.contains("xiaomi/", ignoreCase = true) ||
        fp.contains("miui/", ignoreCase = true) ||
        fp.contains("hyperos", ignoreCase = true)
  }

  /**
   * True on Xiaomi-family and Samsung devices, where all-day instances are matched against the local calendar day.
   */
  private fun allDayInstanceUsesLocalZoneForCoveringDay(): Boolean {
    // The Xiaomi-family check runs first; otherwise only a Samsung manufacturer or brand selects
    // the local zone.
    if (isXiaomiFamilyDeviceForCalendarAllDayQuirk()) return true
    val m = Build.MANUFACTURER.orEmpty()
    val b = Build.BRAND.orEmpty()
    return m.equals("samsung", ignoreCase = true) || b.equals("samsung", ignoreCase = true)
  }
}
