/*
 * Carries out voice assistant requests to change or delete existing calendar events, addressing
 * each event by a logical schedule id that is mapped to a local Android calendar event id. Every
 * request first passes prepareTarget, which checks the id, resolves the local event (syncing the
 * anchor day once if no mapping exists yet), and reads an EventSnapshot of the current row.
 * Deletes hand the resolved ids to ScheduleCloudSync and then re-query the provider to confirm the
 * rows are gone. Updates build a ContentValues diff from the snapshot and the requested changes,
 * write it, replace the reminder, and then mark the event dirty for cloud sync. Callers get an
 * Outcome that toReceipt turns into a workflow receipt.
 */
package com.example.dymestyandroid.ai.realtime

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import com.example.dymestyandroid.R
import com.example.dymestyandroid.calendar.notifyCloudImportedEventEditedLocally
import com.example.dymestyandroid.calendar.verifyCalendarWritable
import com.example.dymestyandroid.schedule.cloud.ScheduleCloudSync
import com.example.dymestyandroid.schedule.cloud.ScheduleUserCloudPrefs
import com.example.dymestyandroid.schedule.cloud.appendRennorioAppScheduleOriginMarker
import com.example.dymestyandroid.schedule.cloud.hasRennorioAppScheduleOriginMarker
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.hasCalendarPermissions
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Applies voice assistant schedule updates and deletions to local calendar events and syncs them to the cloud. */
object VoiceSilentScheduleMutation {

  private const val TAG: String = "VoiceClientAction"

  /**
   * Holds the event columns read before an update, so that unchanged start, end, duration,
   * description and reminder values can be carried into the new row.
   */
  private data class EventSnapshot(
    val calendarId: Long,
    val title: String,
    val description: String?,
    val eventLocation: String?,
    val dtStart: Long,
    val dtEnd: Long,
    val allDay: Boolean,
    val timezone: String?,
    val rRule: String?,
    val duration: String?,
    val reminderMinutes: Int?,
  )

  /**
   * Success means every item was applied; PartialSuccess means at least one item succeeded and at
   * least one failed; Failure carries the message resource and the outcome reason.
   */
  sealed class Outcome {
    data object Success : Outcome()
    data class PartialSuccess(val messageRes: Int = R.string.assistant_schedule_mutation_failed) :
      Outcome()
    data class Failure(
      val messageRes: Int,
      val reason: CalendarOutcomeRef = CalendarOutcomeRef.SYSTEM_ERROR,
    ) : Outcome()

    /**
     * Maps each outcome to its receipt; only Failure passes its own reason through, so every other
     * case has a fixed receipt.
     */
    fun toReceipt(): CalendarWorkflowReceipt =
      when (this) {
        is Success -> CalendarOutcomeRef.COMPLETED.toReceipt()
        is PartialSuccess -> CalendarOutcomeRef.PARTIAL_SUCCESS.toReceipt()
        is Failure -> reason.toReceipt()
      }
  }

  /**
   * Result of prepareTarget: either the resolved local id with its snapshot and anchor day, or the
   * failure to report for that item.
   */
  private sealed class Prepared {
    data class Ok(val eventId: Long, val snapshot: EventSnapshot, val anchorDate: LocalDate) :
      Prepared()
    data class Err(val failure: Outcome.Failure) : Prepared()
  }

  /**
   * Entry point for a batch. Deletes go through a single combined delete, while updates are
   * applied one item at a time through apply.
   */
  suspend fun applyAll(
    context: Context,
    action: ScheduleMutationAction,
    items: List<ScheduleMutationItem>,
    scope: ScheduleMutationScope,
  ): Outcome {
    // An empty batch is a malformed request, not a missing event.
    if (items.isEmpty()) {
      return Outcome.Failure(
        R.string.assistant_schedule_mutation_failed,
        CalendarOutcomeRef.REQUEST_INVALID,
      )
    }
    if (action == ScheduleMutationAction.DELETE) {
      return applyDeleteBatch(context, items, scope)
    }
    var ok = 0
    var failure: Outcome.Failure? = null
    // Each update runs independently, so one failing item never stops later items; failure is
    // overwritten, so it ends up as the last failure seen.
    for (item in items) {
      when (val o = apply(context, action, item, scope)) {
        is Outcome.Success -> ok++
        is Outcome.PartialSuccess -> ok++
        is Outcome.Failure -> failure = o
      }
    }
    // For example, 3 items with 2 successes give PartialSuccess, and 0 successes return the last
    // item failure, or SYSTEM_ERROR if none was recorded.
    return when {
      ok == items.size -> Outcome.Success
      ok > 0 -> Outcome.PartialSuccess()
      else -> failure ?: Outcome.Failure(
        R.string.assistant_schedule_mutation_failed,
        CalendarOutcomeRef.SYSTEM_ERROR,
      )
    }
  }

  /**
   * Resolves every item first, then deletes all resolved events in one cloud sync call, so a
   * single call covers the whole batch.
   */
  private suspend fun applyDeleteBatch(
    context: Context,
    items: List<ScheduleMutationItem>,
    scope: ScheduleMutationScope,
  ): Outcome = withContext(Dispatchers.IO) {
    val app = context.applicationContext
    if (!hasCalendarPermissions(app)) {
      return@withContext Outcome.Failure(
        R.string.assistant_schedule_mutation_failed,
        CalendarOutcomeRef.PERMISSION_DENIED,
      )
    }
    val zone = ZoneId.systemDefault()
    val targets = mutableListOf<Pair<Long, LocalDate>>()
    // Only the first preparation failure is kept; it becomes the reported failure or the message
    // of a partial success.
    var firstFailure: Outcome.Failure? = null
    for (item in items) {
      when (val prepared = prepareTarget(app, item, scope, zone)) {
        is Prepared.Ok -> targets.add(prepared.eventId to prepared.anchorDate)
        is Prepared.Err -> if (firstFailure == null) firstFailure = prepared.failure
      }
    }
    // When no item resolves, the first preparation failure is returned, with not-found as the
    // fallback.
    if (targets.isEmpty()) {
      return@withContext firstFailure ?: Outcome.Failure(
        R.string.assistant_schedule_mutation_not_found,
        CalendarOutcomeRef.TARGET_UNAVAILABLE,
      )
    }
    // The earliest anchor day is passed as the selected date; for example, items anchored on the
    // 5th and the 3rd use the 3rd.
    val anchorDate = targets.minOf { it.second }
    // Two items can map to the same local event, so duplicate ids are removed before deleting.
    val eventIds = targets.map { it.first }.distinct()
    val deleteOutcome = ScheduleCloudSync.deleteLocalEventsWithCloud(
      context = app,
      eventIds = eventIds,
      selectedDate = anchorDate,
      logReason = "ai-schedule-mutation-delete",
    )
    // The provider is re-queried because a positive row count alone does not show that every
    // targeted event is gone.
    val anyStillExists = eventIds.any { localEventExists(app, it) }
    return@withContext when {
      // Full success needs deleted rows, no surviving event and no rejected item; any surviving
      // event turns the whole batch into a failure even if some rows were deleted.
      deleteOutcome.deletedLocalRows > 0 && !anyStillExists && firstFailure == null ->
        Outcome.Success
      deleteOutcome.deletedLocalRows > 0 && !anyStillExists && firstFailure != null ->
        Outcome.PartialSuccess(firstFailure.messageRes)
      else -> {
        VoiceRtcDiag.w(
          TAG,
          "delete batch failed ids=$eventIds deletedRows=${deleteOutcome.deletedLocalRows} " +
            "stillExists=$anyStillExists rejected=${deleteOutcome.cloudRejectedMessages}",
        )
        firstFailure ?: Outcome.Failure(
          R.string.assistant_schedule_mutation_failed,
          CalendarOutcomeRef.SYSTEM_ERROR,
        )
      }
    }
  }

  /**
   * Validates one item and resolves it to an existing, readable local event, returning Err with
   * the matching message rather than throwing.
   */
  private suspend fun prepareTarget(
    app: Context,
    item: ScheduleMutationItem,
    scope: ScheduleMutationScope,
    zone: ZoneId,
  ): Prepared {
    val logicalId = item.logicalScheduleId
    // Zero and negative ids are treated like a missing id.
    if (logicalId == null || logicalId <= 0L) {
      return Prepared.Err(
        Outcome.Failure(
          R.string.assistant_schedule_mutation_missing_id,
          CalendarOutcomeRef.REQUEST_INVALID,
        ),
      )
    }
    val anchorTime = VoiceSilentScheduleCreate.parseClientActionDateTime(item.startTime, zone)
    // The item's start time only picks the day to sync and anchor on; when it is absent or
    // unparseable, today in the system zone is used.
    val anchorDate = anchorTime?.toLocalDate() ?: LocalDate.now(zone)
    var localId = resolveLocalEventId(app, logicalId)
    if (localId == null) {
      // No local mapping yet: sync the anchor day, then retry the lookup.
      runCatching {
        ScheduleCloudSync.syncSelectedDay(app, anchorDate)
      }.onFailure { e ->
        VoiceRtcDiag.w(TAG, "sync before mutation failed: ${e.message}")
      }
      localId = resolveLocalEventId(app, logicalId)
    }
    // The mapping can point to a row that was since deleted or flagged deleted, so existence is
    // checked again here.
    if (localId == null || !localEventExists(app, localId)) {
      return Prepared.Err(
        Outcome.Failure(
          R.string.assistant_schedule_mutation_not_found,
          CalendarOutcomeRef.TARGET_UNAVAILABLE,
        ),
      )
    }
    val snapshot = readEventSnapshot(app, localId)
      ?: return Prepared.Err(
        Outcome.Failure(
          R.string.assistant_schedule_mutation_not_found,
          CalendarOutcomeRef.TARGET_UNAVAILABLE,
        ),
      )
    // Recurring events are rejected when only one occurrence is targeted; other scopes act on the
    // whole event row.
    if (!snapshot.rRule.isNullOrBlank() && scope == ScheduleMutationScope.OCCURRENCE) {
      return Prepared.Err(
        Outcome.Failure(
          R.string.assistant_schedule_mutation_series_unsupported,
          CalendarOutcomeRef.REQUEST_INVALID,
        ),
      )
    }
    return Prepared.Ok(localId, snapshot, anchorDate)
  }

  /**
   * Applies one item: checks permissions, prepares the target, then deletes or updates it on the
   * IO dispatcher.
   */
  suspend fun apply(
    context: Context,
    action: ScheduleMutationAction,
    item: ScheduleMutationItem,
    scope: ScheduleMutationScope,
  ): Outcome = withContext(Dispatchers.IO) {
    val app = context.applicationContext
    if (!hasCalendarPermissions(app)) {
      VoiceRtcDiag.w(TAG, "schedule mutation skipped: missing calendar permission")
      return@withContext Outcome.Failure(
        R.string.assistant_schedule_mutation_failed,
        CalendarOutcomeRef.PERMISSION_DENIED,
      )
    }
    val zone = ZoneId.systemDefault()
    when (val prepared = prepareTarget(app, item, scope, zone)) {
      is Prepared.Err -> return@withContext prepared.failure
      is Prepared.Ok -> {
        val localId = prepared.eventId
        val snapshot = prepared.snapshot
        when (action) {
          ScheduleMutationAction.DELETE -> deleteEvent(app, localId, prepared.anchorDate)
          ScheduleMutationAction.UPDATE -> {
            // An update with no changes object is rejected before anything is written.
            val changes = item.changes
              ?: return@withContext Outcome.Failure(
                R.string.assistant_schedule_mutation_failed,
                CalendarOutcomeRef.REQUEST_INVALID,
              )
            updateEvent(app, localId, snapshot, changes, zone)
          }
        }
      }
    }
  }

  /**
   * Looks up the local id stored for the logical id in the prefs of the current stored user, and
   * returns null unless that id is positive and the event still exists.
   */
  private suspend fun resolveLocalEventId(context: Context, logicalScheduleId: Long): Long? {
    val storedUid = UserPrefs.storedUserIdForSchedulePrefs(context)
    val prefs = ScheduleUserCloudPrefs.forUid(context, storedUid)
    val localId = prefs.localAndroidEventIdForServerSchedule(logicalScheduleId) ?: return null
    if (localId <= 0L || !localEventExists(context, localId)) return null
    return localId
  }

  /**
   * True only when a row with this id exists and is not flagged deleted; a null cursor or any
   * query exception counts as absent.
   */
  private fun localEventExists(context: Context, eventId: Long): Boolean {
    if (eventId <= 0L) return false
    return runCatching {
      context.contentResolver
        .query(
          CalendarContract.Events.CONTENT_URI,
          arrayOf(CalendarContract.Events._ID),
          "${CalendarContract.Events._ID}=? AND ${CalendarContract.Events.DELETED}=0",
          arrayOf(eventId.toString()),
          null,
        )
        ?.use { c -> c.moveToFirst() }
        ?: false
    }.getOrDefault(false)
  }

  /**
   * Reads the event row by its id URI and its first reminder; returns null when the query yields
   * no cursor or no row.
   */
  private fun readEventSnapshot(context: Context, eventId: Long): EventSnapshot? {
    val eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
    val cursor = context.contentResolver.query(
      eventUri,
      arrayOf(
        CalendarContract.Events.CALENDAR_ID,
        CalendarContract.Events.TITLE,
        CalendarContract.Events.DESCRIPTION,
        CalendarContract.Events.EVENT_LOCATION,
        CalendarContract.Events.DTSTART,
        CalendarContract.Events.DTEND,
        CalendarContract.Events.ALL_DAY,
        CalendarContract.Events.EVENT_TIMEZONE,
        CalendarContract.Events.RRULE,
        CalendarContract.Events.DURATION,
      ),
      null,
      null,
      null,
    ) ?: return null
    cursor.use { c ->
      if (!c.moveToFirst()) return null
      // A null title becomes an empty string, while the other text columns keep null so that they
      // can be told apart from empty.
      return EventSnapshot(
        calendarId = c.getLong(0),
        title = c.getString(1) ?: "",
        description = if (c.isNull(2)) null else c.getString(2),
        eventLocation = if (c.isNull(3)) null else c.getString(3),
        dtStart = c.getLong(4),
        dtEnd = c.getLong(5),
        allDay = c.getInt(6) == 1,
        timezone = if (c.isNull(7)) null else c.getString(7),
        rRule = if (c.isNull(8)) null else c.getString(8),
        duration = if (c.isNull(9)) null else c.getString(9)?.takeIf { it.isNotBlank() },
        reminderMinutes = readReminderMinutes(context, eventId),
      )
    }
  }

  /**
   * Only the first reminder row is used; the query has no sort order, so which row that is depends
   * on the provider.
   */
  private fun readReminderMinutes(context: Context, eventId: Long): Int? {
    val cursor = context.contentResolver.query(
      CalendarContract.Reminders.CONTENT_URI,
      arrayOf(CalendarContract.Reminders.MINUTES),
      "${CalendarContract.Reminders.EVENT_ID}=?",
      arrayOf(eventId.toString()),
      null,
    ) ?: return null
    return cursor.use { c ->
      if (!c.moveToFirst()) null else c.getInt(0)
    }
  }

  /**
   * Deletes a single event through the cloud sync path and, as in the batch path, confirms by
   * re-querying that the row is gone.
   */
  private suspend fun deleteEvent(
    context: Context,
    eventId: Long,
    anchorDate: LocalDate,
  ): Outcome {
    val deleteOutcome = ScheduleCloudSync.deleteLocalEventsWithCloud(
      context = context,
      eventIds = listOf(eventId),
      selectedDate = anchorDate,
      logReason = "ai-schedule-mutation-delete",
    )
    val stillExists = localEventExists(context, eventId)
    return if (deleteOutcome.deletedLocalRows > 0 && !stillExists) {
      Outcome.Success
    } else {
      VoiceRtcDiag.w(
        TAG,
        "delete mutation failed eventId=$eventId deletedRows=${deleteOutcome.deletedLocalRows} " +
          "stillExists=$stillExists rejected=${deleteOutcome.cloudRejectedMessages}",
      )
      Outcome.Failure(R.string.assistant_schedule_mutation_failed, CalendarOutcomeRef.SYSTEM_ERROR)
    }
  }

  /**
   * Builds a ContentValues diff holding only the fields the request touches, writes it to the
   * event row, then replaces the reminder and marks the event for sync.
   */
  private suspend fun updateEvent(
    context: Context,
    eventId: Long,
    snapshot: EventSnapshot,
    changes: ScheduleMutationChanges,
    zone: ZoneId,
  ): Outcome {
    // Checks that the event's own calendar accepts writes, before any values are built.
    if (!verifyCalendarWritable(context, snapshot.calendarId)) {
      return Outcome.Failure(
        R.string.assistant_schedule_mutation_failed,
        CalendarOutcomeRef.PERMISSION_DENIED,
      )
    }
    val values = ContentValues()
    changes.title?.let { values.put(CalendarContract.Events.TITLE, it) }
    val startChange = changes.startTime?.let { VoiceSilentScheduleCreate.parseClientActionDateTime(it, zone) }
    val endChange = changes.endTime?.let { VoiceSilentScheduleCreate.parseClientActionDateTime(it, zone) }
    // When either end moves, DTSTART is rewritten, DTEND too unless the row keeps its stored
    // duration, and timezone and ALL_DAY are set again to match.
    if (startChange != null || endChange != null) {
      val keepsStoredDuration = endChange == null && snapshot.duration != null
      val currentStart =
        Instant.ofEpochMilli(snapshot.dtStart).atZone(if (snapshot.allDay) ZoneOffset.UTC else zone).toLocalDateTime()
      val currentEnd = Instant.ofEpochMilli(snapshot.dtEnd).atZone(zone).toLocalDateTime()
      val newStart = startChange ?: currentStart
      val newEnd =
        when {
          endChange != null -> endChange
          // A new start without a new end keeps the old length; for example, 09:00–10:30 moved to
          // 14:00 becomes 14:00–15:30, and a zero or negative old length becomes one minute.
          startChange != null -> {
            val duration = Duration.between(currentStart, currentEnd)
            newStart.plus(duration.coerceAtLeast(Duration.ofMinutes(1)))
          }
          else -> currentEnd
        }
      // All-day events are stored at UTC midnight; only the new start date is used, so a written
      // end always lies exactly one day later, at the next midnight.
      if (snapshot.allDay) {
        val startDate = newStart.toLocalDate()
        val endExclusive = startDate.plusDays(1)
        values.put(
          CalendarContract.Events.DTSTART,
          startDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        if (!keepsStoredDuration) values.put(
          CalendarContract.Events.DTEND,
          endExclusive.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC")
        values.put(CalendarContract.Events.ALL_DAY, 1)
      } else {
        val startMillis = newStart.atZone(zone).toInstant().toEpochMilli()
        var endMillis = newEnd.atZone(zone).toInstant().toEpochMilli()
        // An end at or before the start is pushed one minute past it; for example, start 15:00 and
        // end 14:00 give an end of 15:01.
        if (endMillis <= startMillis) {
          endMillis = startMillis + 60_000L
        }
        values.put(CalendarContract.Events.DTSTART, startMillis)
        if (!keepsStoredDuration) values.put(CalendarContract.Events.DTEND, endMillis)
        // A blank or missing requested timezone falls back to the device default zone id.
        values.put(
          CalendarContract.Events.EVENT_TIMEZONE,
          changes.timezone?.takeIf { it.isNotBlank() } ?: TimeZone.getDefault().id,
        )
        values.put(CalendarContract.Events.ALL_DAY, 0)
      }
    } else if (!changes.timezone.isNullOrBlank()) {
      values.put(CalendarContract.Events.EVENT_TIMEZONE, changes.timezone)
    }
    when {
      // Clearing wins over a new location, and it writes an empty string rather than null.
      changes.clearLocation -> values.put(CalendarContract.Events.EVENT_LOCATION, "")
      changes.location != null ->
        values.put(CalendarContract.Events.EVENT_LOCATION, changes.location)
    }
    // Clearing wins over new notes; if the old description carried the app origin marker, the
    // marker is appended again so that the event keeps that marker.
    if (changes.notes != null || changes.clearNotes) {
      val hadOrigin = hasRennorioAppScheduleOriginMarker(snapshot.description)
      val base = when {
        changes.clearNotes -> ""
        changes.notes != null -> changes.notes
        else -> ""
      }
      val finalDesc =
        if (hadOrigin) appendRennorioAppScheduleOriginMarker(base) else base
      values.put(CalendarContract.Events.DESCRIPTION, finalDesc)
    }
    val reminderEnabled = changes.reminderEnabled
    val reminderBefore = changes.reminderMinutesBefore
    val reminderTime = changes.reminderTime
    // Reminder minutes are chosen in this order: disabled, explicit minutes (negative becomes 0),
    // then an absolute reminder time measured back from the new or current start. For example, a
    // reminder at 08:45 for a 09:00 start gives 15, and a time after the start gives 0.
    val reminderMinutesResolved = when {
      reminderEnabled == false -> null
      reminderBefore != null -> reminderBefore.coerceAtLeast(0)
      reminderTime != null -> {
        val remindAt = VoiceSilentScheduleCreate.parseClientActionDateTime(reminderTime, zone)
        val startAt = startChange ?: Instant.ofEpochMilli(snapshot.dtStart).atZone(zone).toLocalDateTime()
        if (remindAt != null) {
          Duration.between(remindAt, startAt).toMinutes().toInt().coerceAtLeast(0)
        } else {
          snapshot.reminderMinutes
        }
      }
      // Enabling a reminder on an event that has none defaults to 10 minutes; otherwise the
      // existing value is kept.
      reminderEnabled == true && snapshot.reminderMinutes == null -> 10
      else -> snapshot.reminderMinutes
    }
    // HAS_ALARM is only touched when the request mentions reminders at all.
    if (reminderEnabled != null || reminderBefore != null || reminderTime != null) {
      values.put(CalendarContract.Events.HAS_ALARM, if (reminderMinutesResolved != null) 1 else 0)
    }
    // A request that changes no column and no reminder field is treated as invalid.
    if (values.size() == 0 && reminderEnabled == null && reminderBefore == null && reminderTime == null) {
      return Outcome.Failure(R.string.assistant_schedule_mutation_failed, CalendarOutcomeRef.REQUEST_INVALID)
    }
    val uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)
    val updated =
      if (values.size() > 0) {
        context.contentResolver.update(uri, values, null, null)
      } else {
        1
      }
    // Zero updated rows means the event row was not written, so reminders and sync are skipped.
    if (updated <= 0) {
      return Outcome.Failure(R.string.assistant_schedule_mutation_failed, CalendarOutcomeRef.SYSTEM_ERROR)
    }
    // The reminder is replaced only after the event row update succeeded, and only when the
    // request mentions reminders.
    if (reminderEnabled != null || reminderBefore != null || reminderTime != null) {
      replaceReminder(context, eventId, reminderMinutesResolved)
    }
    // Change notifications for events and instances go out before the sync marking, so that
    // observers see the edited row.
    notifyCloudImportedEventEditedLocally(context, eventId)
    context.contentResolver.notifyChange(CalendarContract.Events.CONTENT_URI, null)
    context.contentResolver.notifyChange(CalendarContract.Instances.CONTENT_URI, null)
    // Rejections from marking the event dirty are only logged, and the update is still reported as
    // Success.
    val rejected = ScheduleCloudSync.markDirtyAfterEdit(context, eventId)
    if (rejected.isNotEmpty()) {
      VoiceRtcDiag.w(TAG, "markDirtyAfterEdit rejected=$rejected eventId=$eventId")
    }
    VoiceRtcDiag.i(TAG, "schedule mutation update ok eventId=$eventId")
    return Outcome.Success
  }

  /**
   * Removes every reminder of the event and, when minutes are given, inserts one alert reminder;
   * any exception is logged and swallowed, so the caller's outcome is unaffected.
   */
  private fun replaceReminder(context: Context, eventId: Long, reminderMinutes: Int?) {
    runCatching {
      context.contentResolver.delete(
        CalendarContract.Reminders.CONTENT_URI,
        "${CalendarContract.Reminders.EVENT_ID}=?",
        arrayOf(eventId.toString()),
      )
      if (reminderMinutes != null) {
        val values = ContentValues().apply {
          put(CalendarContract.Reminders.EVENT_ID, eventId)
          put(CalendarContract.Reminders.MINUTES, reminderMinutes)
          put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, values)
      }
    }.onFailure { e ->
      VoiceRtcDiag.w(TAG, "replaceReminder failed eventId=$eventId: ${e.message}")
    }
  }
}
