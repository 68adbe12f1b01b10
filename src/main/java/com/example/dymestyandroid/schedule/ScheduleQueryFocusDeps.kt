package com.example.dymestyandroid.schedule

import java.time.LocalDate
import java.time.ZoneId

/**
 * Collaborators for resolving a calendar focus, passed as plain functions so callers can
 * supply real implementations or test stubs.
 *
 * Collaborators:
 *  - [hasReadPermission]      — whether calendar read permission is granted.
 *  - [mapServerToLocal]       — maps a server event id to a local event id.
 *  - [localEventExists]       — whether a local event with the given id exists.
 *  - [matchByTitleAndStartMs] — finds a local event on the given date by normalized title and
 *                               start time in milliseconds; returns its local id.
 *  - [zone]                   — time zone used for date calculations (defaults to the system zone).
 *  - [today]                  — current date in [zone].
 */
data class ScheduleQueryFocusDeps(
    val hasReadPermission: Boolean,
    val mapServerToLocal: (Long) -> Long?,
    val localEventExists: (Long) -> Boolean,
    val matchByTitleAndStartMs: (LocalDate, normalizedTitle: String?, instantMs: Long) -> Long?,
    val zone: ZoneId = ZoneId.systemDefault(),
    val today: LocalDate = LocalDate.now(zone),
)
