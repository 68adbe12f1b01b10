/*
 * Picks calendar accounts to sync or write to. One function reads a calendar's account row and
 * asks the system for a manual, expedited calendar sync on that account. The other merges a
 * preferred id with three fallback lookups into an ordered list without duplicates, then keeps
 * only the ids that verifyCalendarWritable accepts.
 */
package com.example.dymestyandroid.calendar

import android.accounts.Account
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import android.provider.CalendarContract
import timber.log.Timber

private const val TAG = "CalendarAccountSync"

/**
 * [calendarId] が属するアカウントにカレンダーの同期要求を送る。
 * ベストエフォート。アカウント情報がない・同期無効の場合は何もしない。
 */
fun requestCalendarAccountSyncForCalendarId(context: Context, calendarId: Long) {
    // Ids of zero or below count as unset, so no query is made.
    if (calendarId <= 0L) return
    val app = context.applicationContext
    // Any exception, such as a missing calendar permission, is logged as a warning and swallowed.
    runCatching {
        val projection = arrayOf(
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.SYNC_EVENTS,
        )
        app.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            "${CalendarContract.Calendars._ID}=?",
            arrayOf(calendarId.toString()),
            null,
        )?.use { c ->
            if (!c.moveToFirst()) return@use
            val iName = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME)
            val iType = c.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE)
            val iSync = c.getColumnIndex(CalendarContract.Calendars.SYNC_EVENTS)
            val name = if (iName >= 0) c.getString(iName)?.trim().orEmpty() else ""
            val type = if (iType >= 0) c.getString(iType)?.trim().orEmpty() else ""
            if (name.isEmpty() || type.isEmpty()) return@use
            // A missing sync column does not block the request; only a value present and not equal
            // to 1 skips it.
            if (iSync >= 0 && c.getInt(iSync) != 1) {
                Timber.tag(TAG).d("skip requestSync: calendarId=$calendarId sync_events=0")
                return@use
            }
            val account = Account(name, type)
            val extras = Bundle().apply {
                putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
                putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
            }
            ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras)
            Timber.tag(TAG).d("requestSync account=$name type=$type calendarId=$calendarId")
        }
    }.onFailure { e ->
        Timber.tag(TAG).w("requestCalendarAccountSyncForCalendarId failed calendarId=$calendarId: ${e.message}")
    }
}

/**
 * 予定の INSERT 用に、保存先カレンダーを順に試す優先度付きリスト（書き込み可能なものだけ）。
 */
fun writableCalendarIdsForEventInsert(
    context: Context,
    preferredCalendarId: Long,
    gmailBound: Boolean,
): List<Long> {
    // LinkedHashSet keeps first-seen order and drops repeats: a preferred id of 5 with fallbacks
    // 5, 7, 5 gives 5, 7.
    val out = LinkedHashSet<Long>()
    if (preferredCalendarId > 0L) out.add(preferredCalendarId)
    getBestWritableCalendarIdForUserEvent(context, gmailBound)?.let { out.add(it) }
    getBestWritableCalendarId(context)?.let { out.add(it) }
    getBestWritableCalendarIdForCloudImport(context)?.let { out.add(it) }
    // Filtering runs after ordering, so an unwritable preferred id drops out and the next
    // candidate leads. The result may be empty.
    return out.filter { verifyCalendarWritable(context, it) }
}
