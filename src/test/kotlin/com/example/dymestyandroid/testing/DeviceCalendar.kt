/*
 * Test helper: the phone's calendar (the system Calendar Provider, authority com.android.calendar),
 * which Robolectric does not have. It stands in for the device's provider the schedule writes to and
 * reads from (CalendarContract): calendars, events, reminders and the instances view of
 * CalendarContract.Instances.query, kept in an in-memory SQLite database.
 * As on a device: a projection naming a column the provider lacks is an IllegalArgumentException;
 * events are read through a view carrying their calendar's columns (account_name,
 * account_type, calendar_access_level, visible, sync_events, ...); an insert needs calendar_id,
 * dtstart and eventTimezone, and dtend or duration unless it repeats; a delete by the app of an event
 * that has a _sync_id only marks it deleted (its sync adapter removes it later), other deletes remove
 * it with its reminders; instances are the events (deleted ones left out) expanded over the asked
 * window, RRULE FREQ=DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL, COUNT and UNTIL, all-day ones in UTC;
 * calendars are added only by a sync adapter (caller_is_syncadapter=true). Every change notifies the
 * calendar URIs, as the provider does.
 * Use: `DeviceCalendar.install(app)` (registers the provider, grants the calendar permissions and adds
 * one local calendar; returns its id), `DeviceCalendar.addCalendar(...)` for more accounts.
 */
package com.example.dymestyandroid.testing

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Instances
import android.provider.CalendarContract.Reminders
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Sets up the fake calendar provider for a test process and adds calendars the way an account's
 * sync adapter would.
 */
object DeviceCalendar {
    /** Registers the provider, grants READ/WRITE_CALENDAR and adds a local calendar; its id. */
    fun install(app: Application): Long {
        // Robolectric creates the provider, runs its onCreate and routes the calendar authority to
        // it. Each install therefore starts from a new, empty in-memory database.
        Robolectric.setupContentProvider(DeviceCalendarProvider::class.java, CalendarContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The first calendar inserted into a fresh database gets _id 1, because Calendars uses
        // AUTOINCREMENT.
        return addCalendar(app, accountName = "Phone", accountType = CalendarContract.ACCOUNT_TYPE_LOCAL, displayName = "Phone", primary = true)
    }

    /** Adds a calendar as an account's sync adapter would; its id. */
    fun addCalendar(
        app: Application,
        accountName: String,
        accountType: String,
        displayName: String = accountName,
        primary: Boolean = false,
        accessLevel: Int = Calendars.CAL_ACCESS_OWNER,
        syncEvents: Boolean = true,
    ): Long {
        // The keys are CalendarContract's column names, which match the Calendars table's column
        // names, so the values land without mapping.
        val values = ContentValues().apply {
            put(Calendars.ACCOUNT_NAME, accountName)
            put(Calendars.ACCOUNT_TYPE, accountType)
            put(Calendars.NAME, displayName)
            put(Calendars.CALENDAR_DISPLAY_NAME, displayName)
            put(Calendars.OWNER_ACCOUNT, accountName)
            put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel)
            put(Calendars.VISIBLE, 1)
            put(Calendars.SYNC_EVENTS, if (syncEvents) 1 else 0)
            put(Calendars.IS_PRIMARY, if (primary) 1 else 0)
            put(Calendars.CALENDAR_TIME_ZONE, ZoneId.systemDefault().id)
        }
        // The CALENDARS insert branch rejects callers without caller_is_syncadapter=true. The
        // account parameters follow the contract's form for sync-adapter writes.
        val uri = Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, accountName)
            .appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType)
            .build()
        // insert returns the URI with its query cleared and the new row id appended. parseId reads
        // that trailing id.
        return ContentUris.parseId(app.contentResolver.insert(uri, values)!!)
    }
}

class DeviceCalendarProvider : ContentProvider() {
    /**
     * Created in onCreate, so no other method works before the provider is set up.
     */
    private lateinit var db: SQLiteDatabase

    /**
     * "#" matches one numeric segment. The two numbers in instances/when are the window's begin
     * and end in epoch milliseconds.
     */
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
        addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID)
        addURI(CalendarContract.AUTHORITY, "events", EVENTS)
        addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID)
        addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS)
        addURI(CalendarContract.AUTHORITY, "reminders/#", REMINDER_ID)
        addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES)
    }

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, whose contents go with this provider instance.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, " +
                "name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, " +
                "visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 0, calendar_timezone TEXT, " +
                "ownerAccount TEXT, isPrimary INTEGER, deleted INTEGER NOT NULL DEFAULT 0, dirty INTEGER, _sync_id TEXT)",
        )
        // The deleted, dirty and _sync_id columns drive the soft delete in delete. The reminder
        // insert sets hasAlarm.
        db.execSQL(
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, " +
                "description TEXT, eventLocation TEXT, eventStatus INTEGER, dtstart INTEGER, dtend INTEGER, duration TEXT, " +
                "eventTimezone TEXT, eventEndTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, " +
                "exrule TEXT, exdate TEXT, hasAlarm INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0, " +
                "accessLevel INTEGER NOT NULL DEFAULT 0, eventColor INTEGER, organizer TEXT, customAppPackage TEXT, " +
                "customAppUri TEXT, _sync_id TEXT, dirty INTEGER, deleted INTEGER NOT NULL DEFAULT 0, lastDate INTEGER)",
        )
        db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER NOT NULL DEFAULT 0)")
        // SQLite views are read-only, so only query uses view_events. Because of the join, an
        // event query may project calendar columns such as account_name or visible. An event whose
        // calendar row is missing is invisible to queries.
        db.execSQL(
            "CREATE VIEW view_events AS SELECT Events.*, Calendars.account_name AS account_name, " +
                "Calendars.account_type AS account_type, Calendars.calendar_displayName AS calendar_displayName, " +
                "Calendars.calendar_color AS calendar_color, Calendars.calendar_access_level AS calendar_access_level, " +
                "Calendars.visible AS visible, Calendars.sync_events AS sync_events, Calendars.calendar_timezone AS calendar_timezone, " +
                "Calendars.ownerAccount AS ownerAccount, Calendars.isPrimary AS isPrimary " +
                "FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id",
        )
        return true
    }

    /**
     * No MIME types are reported for any URI.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val code = matcher.match(uri)
        // For the single-row codes, byId and args put the id from the URI in front of the caller's
        // selection. The list codes pass the selection through unchanged.
        val (table, where, args) = when (code) {
            CALENDARS, CALENDAR_ID -> Triple("Calendars", byId(code == CALENDAR_ID, uri, selection), args(code == CALENDAR_ID, uri, selectionArgs))
            EVENTS, EVENT_ID -> Triple("view_events", byId(code == EVENT_ID, uri, selection), args(code == EVENT_ID, uri, selectionArgs))
            REMINDERS, REMINDER_ID -> Triple("Reminders", byId(code == REMINDER_ID, uri, selection), args(code == REMINDER_ID, uri, selectionArgs))
            INSTANCES -> {
                // The path segments are instances, when, begin and end. Indexes 2 and 3 are the
                // window.
                expandInstances(uri.pathSegments[2].toLong(), uri.pathSegments[3].toLong())
                // Because the table was just rebuilt, the caller's selection filters only the
                // occurrences inside this window.
                Triple("Instances", selection, selectionArgs)
            }
            else -> throw IllegalArgumentException("Unknown URL $uri")
        }
        // Instances come back in time order unless the caller sets an order. Other tables keep
        // SQLite's order.
        val order = sortOrder ?: if (code == INSTANCES) "begin ASC" else null
        // Like the provider's projection maps: a column it does not know is an IllegalArgumentException.
        projection?.firstOrNull { it !in columnsOf(table) && !it.contains(" ") && !it.contains("(") }?.let { throw IllegalArgumentException("Invalid column $it") }
        // A projection entry containing a space or a parenthesis, such as an alias or an
        // expression, skips the column check and goes to SQLite as written.
        return db.query(table, projection, where, args, null, null, order)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The values are copied so that adding DIRTY does not change the caller's ContentValues.
        val v = ContentValues(values ?: ContentValues())
        val id = when (matcher.match(uri)) {
            CALENDARS -> {
                require(isSyncAdapter(uri)) { "Only sync adapters may add calendars" }
                db.insertOrThrow("Calendars", null, v)
            }
            EVENTS -> {
                require(v.getAsLong(Events.CALENDAR_ID) != null) { "New events must include a calendar_id." }
                require(v.getAsLong(Events.DTSTART) != null) { "DTSTART cannot be empty." }
                require(!v.getAsString(Events.EVENT_TIMEZONE).isNullOrBlank()) { "EVENT_TIMEZONE is required" }
                // A repeating event may omit both end and duration. Its length then becomes 0 in
                // expandInstances.
                require(v.getAsString(Events.RRULE) != null || v.getAsLong(Events.DTEND) != null || v.getAsString(Events.DURATION) != null) {
                    "DTEND and DURATION cannot both be null for an event."
                }
                // Writes from the app, but not from a sync adapter, are flagged dirty, as the real
                // provider does.
                if (!isSyncAdapter(uri)) v.put(Events.DIRTY, 1)
                db.insertOrThrow("Events", null, v)
            }
            REMINDERS -> {
                val eventId = requireNotNull(v.getAsLong(Reminders.EVENT_ID)) { "Reminders must include an event_id." }
                // hasAlarm is set before the reminder row is written. It runs even when no event
                // has that id.
                db.execSQL("UPDATE Events SET hasAlarm = 1 WHERE _id = ?", arrayOf(eventId))
                db.insertOrThrow("Reminders", null, v)
            }
            else -> throw IllegalArgumentException("Unknown URL $uri")
        }
        changed()
        // For example, inserting through the sync-adapter calendars URI returns a plain
        // calendars/<id> URI without the query parameters.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val code = matcher.match(uri)
        val v = ContentValues(values ?: ContentValues())
        val count = when (code) {
            CALENDARS, CALENDAR_ID -> db.update("Calendars", v, byId(code == CALENDAR_ID, uri, selection), args(code == CALENDAR_ID, uri, selectionArgs))
            EVENTS, EVENT_ID -> {
                // Every app update of an event marks the row dirty, including an update the caller
                // meant only as a flag change.
                if (!isSyncAdapter(uri)) v.put(Events.DIRTY, 1)
                db.update("Events", v, byId(code == EVENT_ID, uri, selection), args(code == EVENT_ID, uri, selectionArgs))
            }
            REMINDERS, REMINDER_ID -> db.update("Reminders", v, byId(code == REMINDER_ID, uri, selection), args(code == REMINDER_ID, uri, selectionArgs))
            else -> throw IllegalArgumentException("Unknown URL $uri")
        }
        // A change is notified only when at least one row matched.
        if (count > 0) changed()
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val code = matcher.match(uri)
        val count = when (code) {
            CALENDARS, CALENDAR_ID -> db.delete("Calendars", byId(code == CALENDAR_ID, uri, selection), args(code == CALENDAR_ID, uri, selectionArgs))
            EVENTS, EVENT_ID -> {
                // The rows to delete are read first and the cursor is closed before any write,
                // because each row's fate depends on its _sync_id.
                val ids = mutableListOf<Pair<Long, String?>>()
                db.query("Events", arrayOf(Events._ID, Events._SYNC_ID), byId(code == EVENT_ID, uri, selection), args(code == EVENT_ID, uri, selectionArgs), null, null, null)
                    .use { c -> while (c.moveToNext()) ids += c.getLong(0) to c.getString(1) }
                for ((id, syncId) in ids) {
                    // For example, the app deleting an event whose _sync_id is set keeps the row
                    // with deleted = 1 and dirty = 1, so a "deleted = 0" query no longer returns
                    // it. An event with no sync id, or any event deleted by a sync adapter, is
                    // removed together with its reminders.
                    if (isSyncAdapter(uri) || syncId.isNullOrEmpty()) {
                        db.delete("Reminders", "event_id = ?", arrayOf(id.toString()))
                        db.delete("Events", "_id = ?", arrayOf(id.toString()))
                    } else {
                        db.execSQL("UPDATE Events SET deleted = 1, dirty = 1 WHERE _id = ?", arrayOf(id))
                    }
                }
                // The count includes soft-deleted rows, so the caller sees them as deleted.
                ids.size
            }
            REMINDERS, REMINDER_ID -> db.delete("Reminders", byId(code == REMINDER_ID, uri, selection), args(code == REMINDER_ID, uri, selectionArgs))
            else -> throw IllegalArgumentException("Unknown URL $uri")
        }
        if (count > 0) changed()
        return count
    }

    /**
     * LIMIT 0 yields column names without reading rows. For view_events this includes the joined
     * calendar columns.
     */
    private fun columnsOf(table: String): Set<String> =
        db.rawQuery("SELECT * FROM $table LIMIT 0", null).use { it.columnNames.toSet() }

    /**
     * A missing parameter counts as false, so plain app URIs are treated as app writes.
     */
    private fun isSyncAdapter(uri: Uri): Boolean = uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)

    /**
     * For example, calendars/5 with the selection "visible = 1" becomes "_id = ? AND (visible =
     * 1)". args puts "5" first to fill the first placeholder.
     */
    private fun byId(withId: Boolean, uri: Uri, selection: String?): String? =
        if (!withId) selection else "_id = ?" + (selection?.let { " AND ($it)" } ?: "")

    private fun args(withId: Boolean, uri: Uri, selectionArgs: Array<String>?): Array<String>? =
        if (!withId) selectionArgs else arrayOf(ContentUris.parseId(uri).toString()) + (selectionArgs ?: emptyArray())

    /**
     * All five URIs are notified whatever table changed, so an observer of any of them hears about
     * any change.
     */
    private fun changed() {
        val resolver = context!!.contentResolver
        for (u in listOf(CalendarContract.CONTENT_URI, Calendars.CONTENT_URI, Events.CONTENT_URI, Reminders.CONTENT_URI, Instances.CONTENT_URI)) {
            resolver.notifyChange(u, null)
        }
    }

    /** Fills the Instances table with the occurrences of every live event overlapping [from, to]. */
    private fun expandInstances(from: Long, to: Long) {
        // The table is a TEMP copy rebuilt per query. "WHERE 0" copies the view's columns with no
        // rows. "end" is quoted because END is an SQL keyword.
        db.execSQL("DROP TABLE IF EXISTS Instances")
        db.execSQL(
            "CREATE TEMP TABLE Instances AS SELECT 0 AS event_id, 0 AS begin, 0 AS \"end\", 0 AS startDay, 0 AS endDay, " +
                "0 AS startMinute, 0 AS endMinute, * FROM view_events WHERE 0",
        )
        // Instance ids restart at 1 on each rebuild, so they are stable only within one query.
        var instanceId = 0L
        // Soft-deleted events are left out of every window.
        db.query("view_events", null, "deleted = 0", null, null, null, null).use { c ->
            val columns = c.columnNames
            while (c.moveToNext()) {
                val start = c.getLong(c.getColumnIndexOrThrow(Events.DTSTART))
                val allDay = c.getInt(c.getColumnIndexOrThrow(Events.ALL_DAY)) == 1
                // Timed events step in their own zone, so a daily 9:00 event stays at 9:00 across
                // a DST change. All-day events step in UTC. An unknown zone falls back to the
                // system zone.
                val zone = if (allDay) ZoneOffset.UTC else zoneOf(c.getString(c.getColumnIndexOrThrow(Events.EVENT_TIMEZONE)))
                val endIx = c.getColumnIndexOrThrow(Events.DTEND)
                // The length comes from dtend if set, else from the duration, else 0.
                val length = if (!c.isNull(endIx)) c.getLong(endIx) - start
                else durationMillis(c.getString(c.getColumnIndexOrThrow(Events.DURATION)))
                for (begin in occurrences(start, c.getString(c.getColumnIndexOrThrow(Events.RRULE)), zone, to)) {
                    val end = begin + length
                    // Both ends are inclusive. In a window from 10:00 to 11:00, an occurrence from
                    // 9:00 to 10:00 has end equal to from and is kept.
                    if (begin > to || end < from) continue
                    val row = ContentValues()
                    for (i in columns.indices) {
                        when (c.getType(i)) {
                            Cursor.FIELD_TYPE_INTEGER -> row.put(columns[i], c.getLong(i))
                            Cursor.FIELD_TYPE_STRING -> row.put(columns[i], c.getString(i))
                            Cursor.FIELD_TYPE_FLOAT -> row.put(columns[i], c.getDouble(i))
                            else -> row.putNull(columns[i])
                        }
                    }
                    // Day and minute fields use the system zone for timed events and UTC for
                    // all-day events.
                    val b = Instant.ofEpochMilli(begin).atZone(if (allDay) ZoneOffset.UTC else ZoneId.systemDefault())
                    val e = Instant.ofEpochMilli(end).atZone(b.zone)
                    row.put(Instances.EVENT_ID, c.getLong(c.getColumnIndexOrThrow(Events._ID)))
                    row.put(Instances.BEGIN, begin)
                    row.put(Instances.END, end)
                    // Julian day is epoch day plus the offset, so epoch day 1 becomes 2440589.
                    row.put(Instances.START_DAY, b.toLocalDate().toEpochDay() + JULIAN_EPOCH_DAY)
                    row.put(Instances.END_DAY, e.toLocalDate().toEpochDay() + JULIAN_EPOCH_DAY)
                    // Minute of day: 09:30 gives 9 * 60 + 30 = 570.
                    row.put(Instances.START_MINUTE, b.hour * 60 + b.minute)
                    row.put(Instances.END_MINUTE, e.hour * 60 + e.minute)
                    // This overwrites the _id copied from the event. The event's own id stays in
                    // event_id.
                    row.put(Instances._ID, ++instanceId)
                    db.insertOrThrow("Instances", null, row)
                }
            }
        }
    }

    /** Start times of an event up to [until]: itself, or its RRULE's occurrences. */
    private fun occurrences(start: Long, rrule: String?, zone: ZoneId, until: Long): Sequence<Long> {
        // A single event returns its start even when it lies before the window. The overlap test
        // in expandInstances filters it.
        if (rrule.isNullOrBlank()) return sequenceOf(start)
        // "FREQ=WEEKLY;INTERVAL=2;COUNT=3" becomes the map FREQ→WEEKLY, INTERVAL→2, COUNT→3. Keys
        // are uppercased and values are not, and a part without "=" is dropped.
        val parts = rrule.split(';').mapNotNull { p -> p.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].uppercase() to it[1] } }.toMap()
        // A missing, non-numeric, zero or negative INTERVAL becomes 1.
        val interval = parts["INTERVAL"]?.toLongOrNull()?.coerceAtLeast(1) ?: 1L
        val count = parts["COUNT"]?.toIntOrNull()
        val last = parts["UNTIL"]?.let { untilMillis(it) }
        val first = Instant.ofEpochMilli(start).atZone(zone)
        // The nth occurrence is computed from the first one rather than from the previous one. For
        // a monthly event on the 31st, plusMonths clamps February to its last day but March
        // returns to the 31st. An unknown FREQ returns from the function with the single start.
        val step: (ZonedDateTime, Long) -> ZonedDateTime = when (parts["FREQ"]?.uppercase()) {
            "DAILY" -> { t, n -> t.plusDays(n * interval) }
            "WEEKLY" -> { t, n -> t.plusWeeks(n * interval) }
            "MONTHLY" -> { t, n -> t.plusMonths(n * interval) }
            "YEARLY" -> { t, n -> t.plusYears(n * interval) }
            else -> return sequenceOf(start)
        }
        // COUNT is applied before the window limit, so occurrences before the window still use up
        // COUNT. For example, weekly with INTERVAL=2 and COUNT=3 gives the start, plus 2 weeks and
        // plus 4 weeks. Without COUNT the sequence stops at MAX_OCCURRENCES.
        return generateSequence(0L) { it + 1 }
            .map { n -> step(first, n).toInstant().toEpochMilli() }
            .take(count ?: MAX_OCCURRENCES)
            .takeWhile { it <= until && (last == null || it <= last) }
    }

    /**
     * An unparseable UNTIL becomes null, which means no end limit.
     */
    private fun untilMillis(value: String): Long? = runCatching {
        // An 8-character yyyyMMdd UNTIL means the last millisecond of that UTC day. The date-time
        // form has any trailing Z removed and is always read as UTC.
        if (value.length == 8) LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - 1
        else ZonedDateTime.parse(value.removeSuffix("Z"), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").withZone(ZoneOffset.UTC)).toInstant().toEpochMilli()
    }.getOrNull()

    /** RFC 5545 durations as the provider stores them: P1D, PT1H, P3600S, PT90M. */
    private fun durationMillis(value: String?): Long =
        value?.let { d -> runCatching { Duration.parse(if (d.startsWith("P") && !d.contains('T') && d.endsWith("S")) "PT" + d.substring(1) else d).toMillis() }.getOrNull() } ?: 0L

    /**
     * A null or unknown zone id throws inside runCatching, so the result is the system zone.
     */
    private fun zoneOf(id: String?): ZoneId = runCatching { ZoneId.of(id) }.getOrDefault(ZoneId.systemDefault())

    /**
     * A URI matching none of these codes makes match return NO_MATCH, which each method rejects
     * with IllegalArgumentException.
     */
    private companion object {
        const val CALENDARS = 1
        const val CALENDAR_ID = 2
        const val EVENTS = 3
        const val EVENT_ID = 4
        const val REMINDERS = 5
        const val REMINDER_ID = 6
        const val INSTANCES = 7
        /** Julian day number of 1970-01-01, as Time.getJulianDay counts. */
        const val JULIAN_EPOCH_DAY = 2440588L
        // The cap applies only to rules without COUNT and matters when the asked window is very
        // long.
        const val MAX_OCCURRENCES = 2000
    }
}
