/*
 * Stands in for the two mail-calendar services the schedule's Gmail / Outlook import reads
 * (calendar/ScheduleCalendarSync): the Google Calendar API v3 (events.list on a calendar,
 * GET /calendar/v3/calendars/{calendarId}/events, as google-api-services-calendar sends it) and
 * Microsoft Graph's calendar view (GET /v1.0/me/calendar/calendarView). Each keeps the events of
 * each account (the primary calendar); the account is read from the bearer token the sign-in
 * stand-ins of stubs/android hand out ("stand-in.<account>"); any other token is answered 401 as
 * the services do. Both list the events overlapping the asked window, ordered by start, in pages
 * (Google: maxResults + nextPageToken; Graph: $top + @odata.nextLink); Graph writes times in the
 * zone asked with `Prefer: outlook.timezone="..."` (UTC otherwise). Tests add and change events
 * through `state.calendars()`.
 */
package com.rennorio.stubs.backend

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/** One event of a mail account's calendar. All-day events run from UTC midnight to UTC midnight. */
class StubCalendarEvent(val id: String, val account: String) {
    var title: String = ""
    var description: String = ""
    var start: Long = 0L
    var end: Long = 0L
    var allDay: Boolean = false
    /** Minutes before the start; null = no reminder. */
    var reminderMinutes: Int? = null
    var updated: Instant = Instant.now()

    fun overlaps(from: Long, to: Long): Boolean = start < to && maxOf(end, start + 1) > from
}

class CalendarState(private val state: BackendState) {
    /** Events per account (lower case), Google and Outlook apart. */
    val google = HashMap<String, MutableList<StubCalendarEvent>>()
    val outlook = HashMap<String, MutableList<StubCalendarEvent>>()

    fun googleEvents(account: String): MutableList<StubCalendarEvent> = google.getOrPut(account.lowercase()) { mutableListOf() }
    fun outlookEvents(account: String): MutableList<StubCalendarEvent> = outlook.getOrPut(account.lowercase()) { mutableListOf() }

    /** Adds an event to a Gmail account's primary calendar (as made in Google Calendar). */
    fun addGoogleEvent(account: String, title: String, start: Long, end: Long, allDay: Boolean = false,
                       description: String = "", reminderMinutes: Int? = 10): StubCalendarEvent =
        synchronized(state) { add(googleEvents(account), "g${state.nextId()}", account, title, start, end, allDay, description, reminderMinutes) }

    /** Adds an event to an Outlook account's calendar (as made in Outlook). */
    fun addOutlookEvent(account: String, title: String, start: Long, end: Long, allDay: Boolean = false,
                        description: String = "", reminderMinutes: Int? = 15): StubCalendarEvent =
        synchronized(state) { add(outlookEvents(account), "AAMkStandIn${state.nextId()}", account, title, start, end, allDay, description, reminderMinutes) }

    /** Changes an event as its owner would (the title; the server's last-modified time moves on). */
    fun rename(event: StubCalendarEvent, title: String) = synchronized(state) {
        event.title = title
        event.updated = Instant.now()
    }

    /** Deletes an event from whichever calendar holds it. */
    fun remove(event: StubCalendarEvent) = synchronized(state) {
        (google.values + outlook.values).forEach { list -> list.removeAll { it === event } }
    }

    private fun add(list: MutableList<StubCalendarEvent>, id: String, account: String, title: String, start: Long, end: Long,
                    allDay: Boolean, description: String, reminderMinutes: Int?): StubCalendarEvent =
        StubCalendarEvent(id, account.lowercase()).also {
            it.title = title
            it.description = description
            it.start = start
            it.end = end
            it.allDay = allDay
            it.reminderMinutes = reminderMinutes
            list += it
        }
}

fun BackendState.calendars(): CalendarState = area("calendars") { CalendarState(this) }

/** The account a stand-in bearer token was issued for, or null. */
private fun bearerAccount(call: Call): String? =
    call.header("Authorization")?.trim()
        ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim()
        ?.takeIf { it.startsWith("stand-in.") && it.length > "stand-in.".length }
        ?.substringAfter("stand-in.")
        ?.lowercase()

private fun utcDay(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()

internal fun calendarRoutes(routes: Routes) {
    // Google Calendar API v3: events.list
    routes.get("/calendar/v3/calendars/{calendarId}/events", auth = false) { call ->
        val account = bearerAccount(call)
            ?: return@get Json.raw(mapOf("error" to mapOf("code" to 401, "status" to "UNAUTHENTICATED",
                "message" to "Request had invalid authentication credentials.")), 401)
        val calendarId = call.pathParam("calendarId")
        if (calendarId != "primary" && !calendarId.equals(account, ignoreCase = true)) {
            return@get Json.raw(mapOf("error" to mapOf("code" to 404, "message" to "Not Found")), 404)
        }
        val from = call.query("timeMin")?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() } ?: Long.MIN_VALUE
        val to = call.query("timeMax")?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() } ?: Long.MAX_VALUE
        val size = (call.query("maxResults")?.toIntOrNull() ?: 250).coerceIn(1, 2500)
        val offset = call.query("pageToken")?.toIntOrNull() ?: 0
        val matching = call.state.calendars().googleEvents(account).filter { it.overlaps(from, to) }.sortedBy { it.start }
        val page = matching.drop(offset).take(size)
        val rfc = DateTimeFormatter.ISO_OFFSET_DATE_TIME
        fun time(ms: Long, allDay: Boolean): Map<String, String> =
            if (allDay) mapOf("date" to utcDay(ms).toString())
            else mapOf("dateTime" to Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC).format(rfc))
        val items = page.map { ev ->
            linkedMapOf(
                "kind" to "calendar#event", "id" to ev.id, "status" to "confirmed",
                "summary" to ev.title, "description" to ev.description,
                "updated" to ev.updated.atOffset(ZoneOffset.UTC).format(rfc),
                "start" to time(ev.start, ev.allDay),
                "end" to time(if (ev.allDay) maxOf(ev.end, ev.start + 86_400_000L) else ev.end, ev.allDay),
                "reminders" to (ev.reminderMinutes?.let { mapOf("useDefault" to false, "overrides" to listOf(mapOf("method" to "popup", "minutes" to it))) }
                    ?: mapOf("useDefault" to false)),
            )
        }
        val answer = linkedMapOf<String, Any?>("kind" to "calendar#events", "summary" to account, "timeZone" to "UTC", "items" to items)
        if (offset + size < matching.size) answer["nextPageToken"] = (offset + size).toString()
        Json.raw(answer)
    }

    // Microsoft Graph: GET /me/calendar/calendarView
    routes.get("/v1.0/me/calendar/calendarView", auth = false) { call ->
        val account = bearerAccount(call)
            ?: return@get Json.raw(mapOf("error" to mapOf("code" to "InvalidAuthenticationToken",
                "message" to "Access token validation failure.")), 401)
        val from = call.query("startDateTime")?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
        val to = call.query("endDateTime")?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
        if (from == null || to == null) {
            return@get Json.raw(mapOf("error" to mapOf("code" to "ErrorInvalidParameter",
                "message" to "This request requires a time window specified by the query string parameters StartDateTime and EndDateTime.")), 400)
        }
        val zone = call.header("Prefer")
            ?.let { Regex("outlook\\.timezone=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
            ?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: ZoneOffset.UTC
        val size = (call.query("\$top")?.toIntOrNull() ?: 10).coerceIn(1, 1000)
        val offset = call.query("\$skip")?.toIntOrNull() ?: 0
        val matching = call.state.calendars().outlookEvents(account).filter { it.overlaps(from, to) }.sortedBy { it.start }
        val page = matching.drop(offset).take(size)
        val wall = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS")
        val zoneName = if (zone == ZoneOffset.UTC) "UTC" else zone.id
        fun time(ms: Long, allDay: Boolean): Map<String, String> = mapOf(
            "dateTime" to (if (allDay) utcDay(ms).atStartOfDay() else Instant.ofEpochMilli(ms).atZone(zone).toLocalDateTime()).format(wall),
            "timeZone" to zoneName,
        )
        val items = page.map { ev ->
            linkedMapOf(
                "id" to ev.id, "subject" to ev.title,
                "body" to mapOf("contentType" to "text", "content" to ev.description),
                "isAllDay" to ev.allDay,
                "start" to time(ev.start, ev.allDay),
                "end" to time(if (ev.allDay) maxOf(ev.end, ev.start + 86_400_000L) else ev.end, ev.allDay),
                "lastModifiedDateTime" to ev.updated.toString(),
                "isReminderOn" to (ev.reminderMinutes != null),
                "reminderMinutesBeforeStart" to (ev.reminderMinutes ?: 15),
            )
        }
        val answer = linkedMapOf<String, Any?>("@odata.context" to "https://graph.microsoft.com/v1.0/\$metadata#users('$account')/calendar/calendarView", "value" to items)
        if (offset + size < matching.size) {
            // Absolute, on the address the server listens on (127.0.0.1), as Graph's own links are.
            answer["@odata.nextLink"] = call.request.requestUrl!!.newBuilder().host("127.0.0.1")
                .setQueryParameter("\$skip", (offset + size).toString()).build().toString()
        }
        Json.raw(answer)
    }
}
