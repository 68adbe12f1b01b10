/*
 * The day part of the schedule screen under the calendar: the selected day's all-day events, then
 * a 24-hour timeline whose timed events sit side by side where they overlap. Tapping an event opens
 * its detail sheet (edit, delete with confirmation); a focus request opens it directly.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.dymestyandroid.R
import com.example.dymestyandroid.calendar.ImportedScheduleSource
import com.example.dymestyandroid.schedule.cloud.stripRennorioAppScheduleOriginMarker
import com.example.dymestyandroid.ui.theme.DividerColor
import com.example.dymestyandroid.ui.utils.UiUtil
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

/** Least height left to the day part below the calendar. */
internal val ScheduleTaskListMinHeight: Dp = 180.dp

/** Hour labels at the left of the timeline. */
internal val DayTimelineTimeGutterWidth: Dp = 52.dp

/** Space kept free right of the event bars. */
internal val DayTimelineRightPadding: Dp = 12.dp

/**
 * Dp per minute of the timeline. The whole day is 1440 × 1.1 = 1584 dp tall, and hour h starts at
 * h × 66 dp. The same value sizes the boxes, places the hour rows, drives the scroll to the first
 * event and goes to DayTimelineEvents, so changing it here rescales all of them together.
 */
private const val MINUTE_HEIGHT = 1.1f

/** Minutes of [day] an event covers, clipped to the day. */
private fun minuteRange(ev: CalendarEvent, day: LocalDate, zone: ZoneId): TimedEventDayMinuteRange {
    // Local midnight of [day] in [zone], as epoch millis. Both bounds of the event are measured
    // from it.
    val dayStart = day.atStartOfDay(zone).toInstant().toEpochMilli()
    // Millis from midnight become minutes clamped to the day, so an event that began the evening
    // before starts at 0. Example: a local begin of 09:30 gives 570f. An event wholly outside the
    // day ends up with both bounds at 0, or both at 1440.
    val startMin = ((ev.begin - dayStart) / 60_000f).coerceIn(0f, 1440f)
    // The end is clamped the same way, so an event that runs past midnight stops at 1440 on this
    // day.
    val endMin = ((ev.end - dayStart) / 60_000f).coerceIn(0f, 1440f)
    // The layout reads the range only through startMinFromMidnight and heightMinutes.
    return TimedEventDayMinuteRange(startMin, endMin)
}

/** Timed events of [day] with their column among the events they overlap. */
internal fun layoutTimedEventsForDay(events: List<CalendarEvent>, day: LocalDate): List<TimelineEventColumnLayout> {
    // Days are cut at the device's local midnight, the same clock the hour labels assume.
    val zone = ZoneId.systemDefault()
    // The sweep below relies on this sort by clipped start. A cluster is closed as soon as a start
    // reaches its end, which is only right when no later event can start earlier. Events with
    // equal starts keep their input order, because sortedBy is stable.
    val timed = events.filter { !it.allDay }.map { it to minuteRange(it, day, zone) }.sortedBy { it.second.startMinFromMidnight }
    val out = ArrayList<TimelineEventColumnLayout>()
    // Holds events that overlap each other, directly or through a chain of overlaps. clusterEnd is
    // the latest end among them and stays -1 while the cluster is empty.
    var cluster = ArrayList<Pair<CalendarEvent, TimedEventDayMinuteRange>>()
    var clusterEnd = -1f
    // Turns the pending cluster into layouts and empties it. It must run before an event that
    // opens a new cluster is added.
    fun flush() {
        // Greedy columns inside one cluster of overlapping events; all share the cluster's count.
        val columnEnds = ArrayList<Float>()
        // Each event takes the leftmost column whose last event has ended by its start, otherwise
        // a new column. Example: A 540–600, B 570–630, C 600–615 (counted to 630). A opens column
        // 0, which ends at 600. B finds 600 > 570 and opens column 1. C reuses column 0 because
        // 600 <= 600.
        val placed = cluster.map { (ev, r) ->
            val end = r.startMinFromMidnight + r.heightMinutes.coerceAtLeast(30f)
            var col = columnEnds.indexOfFirst { it <= r.startMinFromMidnight }
            // New columns are appended, so column indexes always run from 0 to columnEnds.size -
            // 1.
            if (col < 0) { columnEnds.add(end); col = columnEnds.size - 1 } else columnEnds[col] = end
            Triple(ev, r, col)
        }
        // The count is read only after the whole cluster is placed. Every event in the cluster
        // therefore gets the same column count, and so the same width, even one that overlaps only
        // a neighbour of a neighbour. In the example above, all three get 2.
        placed.forEach { (ev, r, col) -> out.add(TimelineEventColumnLayout(ev, r, col, columnEnds.size)) }
        // Resets the state so the next cluster starts with no events and no end.
        cluster = ArrayList()
        clusterEnd = -1f
    }
    for (p in timed) {
        // A start at or after the cluster end opens a new cluster. Events that only touch, one
        // ending at 600 and the next starting at 600, land in separate clusters, and each gets the
        // full width.
        if (cluster.isNotEmpty() && p.second.startMinFromMidnight >= clusterEnd) flush()
        cluster.add(p)
        // The end uses the same 30-minute floor as flush, so the two agree on what counts as an
        // overlap.
        clusterEnd = maxOf(clusterEnd, p.second.startMinFromMidnight + p.second.heightMinutes.coerceAtLeast(30f))
    }
    // No following event closes the last cluster, so it is flushed here. With no timed events
    // nothing is flushed and the result is empty.
    if (cluster.isNotEmpty()) flush()
    // Layouts come out cluster by cluster, each cluster in start order.
    return out
}

/**
 * The open sheet, the pending delete confirmation and the focus-refresh snapshot live here, while
 * the parent supplies the events and the delete in progress. A focus request opens the sheet at
 * once. The sheet closes when its event leaves the list, except while that event is the one being
 * deleted.
 */
@Composable
internal fun ScheduleTaskList(
    selectedDate: LocalDate,
    gmailBound: Boolean,
    outlookBound: Boolean,
    events: List<CalendarEvent>,
    onEditEvent: (CalendarEvent) -> Unit,
    onRefreshEvents: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    deletingEventId: Long?,
    pendingDetailFromFocus: CalendarEvent?,
    onConsumePendingDetailFromFocus: () -> Unit,
    onEventDeleted: (CalendarEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The event whose detail sheet is open; null means no dialog. Row taps, focus requests and the
    // sheet itself all write it.
    val detailEvent = remember { mutableStateOf<CalendarEvent?>(null) }
    // Id of the event whose delete confirmation row is showing; the sheet sets and clears it. It
    // is remembered here rather than in the sheet, so closing the sheet does not reset it.
    val deletePendingForEventId = remember { mutableStateOf<Long?>(null) }
    // The exact list instance that was current when a focused event was missing from it. While
    // events is still that instance, the close check below is skipped.
    val eventsBeforeFocusRefresh = remember { mutableStateOf<List<CalendarEvent>?>(null) }
    // Keyed on the request, so it runs once per new focus event. Consuming the request at once
    // lets the same event be focused again later.
    LaunchedEffect(pendingDetailFromFocus) {
        val focus = pendingDetailFromFocus ?: return@LaunchedEffect
        detailEvent.value = focus
        onConsumePendingDetailFromFocus()
        // A focused event may not be in this day's list yet. The current list is saved before the
        // refresh is requested, so the close check waits for the new list instead of closing the
        // sheet at once.
        if (events.none { it.eventId == focus.eventId }) {
            eventsBeforeFocusRefresh.value = events
            onRefreshEvents()
        }
    }
    // A detail whose event left the day (deleted, moved) closes.
    LaunchedEffect(events, deletingEventId) {
        // Nothing to check while no sheet is open.
        val open = detailEvent.value ?: return@LaunchedEffect
        // A focused event waits for the refreshed list before it is checked.
        if (events === eventsBeforeFocusRefresh.value) return@LaunchedEffect
        // Cleared after the first new list, so later updates are checked normally.
        eventsBeforeFocusRefresh.value = null
        // An event being deleted keeps its sheet open, and the sheet shows the pending-delete
        // text. Once deletingEventId moves off that event and the event is gone from the list, the
        // sheet closes.
        if (deletingEventId != open.eventId && events.none { it.eventId == open.eventId }) detailEvent.value = null
    }
    // The column layout is recomputed only when the list or the day changes, not on every
    // recomposition.
    val layouts = remember(events, selectedDate) { layoutTimedEventsForDay(events, selectedDate) }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // Re-runs when the day or the layouts change, so switching days scrolls the timeline again.
    LaunchedEffect(selectedDate, layouts) {
        scrollToEarliestEvent(layouts, scrollState, MINUTE_HEIGHT, density)
    }
    Column(modifier.background(PageBg).testTag("schedule_task_list")) {
        Text(
            text = selectedDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")) + "  " +
                context.getString(R.string.calendar_events_on),
            color = Brand,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Checks the whole list, all-day events included, so a day with only all-day events shows
        // no empty message.
        if (events.isEmpty()) {
            Text(
                text = context.getString(R.string.calendar_no_events),
                color = TextMuted,
                fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).testTag("schedule_no_events"),
            )
        }
        // All-day rows sit above the scrolling timeline, so they stay in view while it scrolls.
        events.filter { it.allDay }.forEach { ev ->
            Row(
                modifier = with(UiUtil) {
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 3.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(DayTimelineEventBarBrush)
                        .noRippleClick { detailEvent.value = ev }
                        .testTag("schedule_event_${ev.eventId}")
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank title shows the generic event label.
                Text(ev.title.ifBlank { context.getString(R.string.event) }, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Text(context.getString(R.string.calendar_all_day), color = Color.White, fontSize = 12.sp)
            }
        }
        // Takes the height left after the heading and the all-day rows, and scrolls the 1584 dp
        // day inside it. Its scope is the receiver that DayTimelineEvents is called on.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
        ) {
            // 1440 minutes × 1.1 dp = 1584 dp, the full day.
            Box(Modifier.fillMaxWidth().height((1440 * MINUTE_HEIGHT).dp)) {
                for (h in 0 until 24) {
                    // Hour h sits at h × 66 dp; for example, 09:00 is at 594 dp.
                    val y = (h * 60 * MINUTE_HEIGHT).dp
                    Text(
                        text = "%02d:00".format(h),
                        color = TextMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.offset(x = 8.dp, y = y).width(DayTimelineTimeGutterWidth),
                    )
                    // The line starts right of the label gutter and 7 dp lower than the label top,
                    // so it runs level with the label text.
                    HorizontalDivider(
                        modifier = Modifier.offset(x = DayTimelineTimeGutterWidth, y = y + 7.dp),
                        thickness = 0.5.dp,
                        color = DividerColor,
                    )
                }
                // Timed events are tagged for lookups by id.
                Box(Modifier.fillMaxWidth().height((1440 * MINUTE_HEIGHT).dp)) {
                    // Gets the same minute height as the hour rows, so the bars line up with the
                    // labels. It writes detailEvent when a bar is tapped.
                    this@BoxWithConstraints.DayTimelineEvents(
                        eventLayouts = layouts,
                        minuteHeight = MINUTE_HEIGHT,
                        detailEvent = detailEvent,
                        gmailBound = gmailBound,
                        outlookBound = outlookBound,
                        context = context,
                    )
                }
            }
        }
    }
    // The dialog exists only while an event is set.
    detailEvent.value?.let { ev ->
        Dialog(
            onDismissRequest = { if (deletingEventId != ev.eventId) detailEvent.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Edit clears the sheet before handing the event on. Delete goes straight to
            // onEventDeleted, and the events check above then keeps the sheet open until the
            // delete completes.
            ScheduleScreenDayTimelineDetailSheet(
                isDeletingThis = deletingEventId == ev.eventId,
                detailEventState = detailEvent,
                minDetailSheetHeight = 220.dp,
                maxDetailSheetHeight = 560.dp,
                event = ev,
                onEditEvent = { e ->
                    detailEvent.value = null
                    onEditEvent(e)
                },
                deletingEventId = deletingEventId,
                onDeleteEvent = onEventDeleted,
                deletePendingForEventIdState = deletePendingForEventId,
                gmailBound = gmailBound,
                outlookBound = outlookBound,
                context = context,
            ).Content()
        }
    }
}

/** Body of the event detail sheet: what, when, where from, reminder, notes; edit and delete. */
@Composable
internal fun DayTimelineSheetContent(
    sheetScrollState: androidx.compose.foundation.ScrollState,
    event: CalendarEvent,
    isDeletingThis: Boolean,
    onEditEvent: (CalendarEvent) -> Unit,
    detailEventState: MutableState<CalendarEvent?>,
    deletingEventId: Long?,
    onDeleteEvent: (CalendarEvent) -> Unit,
    deletePendingForEventIdState: MutableState<Long?>,
    gmailBound: Boolean,
    outlookBound: Boolean,
    context: Context,
) {
    // All-day bounds are UTC midnights, so they are read in UTC.
    val zone: ZoneId = if (event.allDay) java.time.ZoneOffset.UTC else ZoneId.systemDefault()
    // Scrolls with the caller's state, so the owner of the sheet can read or reset the position.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(sheetScrollState)
            .padding(20.dp)
            .testTag("schedule_event_detail"),
    ) {
        Text(event.title.ifBlank { context.getString(R.string.event) }, color = Brand, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // The date of the start in the chosen zone. For an all-day event, reading in UTC gives the
        // day it was stored for.
        val day = Instant.ofEpochMilli(event.begin).atZone(zone).toLocalDate()
        Text(
            text = day.toString() + "  " +
                if (event.allDay) context.getString(R.string.calendar_all_day) else event.formattedBegin + " - " + event.formattedEnd,
            color = ScheduleOnSheetSecondary,
            fontSize = 15.sp,
        )
        Spacer(Modifier.height(6.dp))
        // A mail-provider icon takes priority. Without one, displayOrigin decides between the
        // cloud and local labels. The provider names are fixed and not localised.
        val origin = when (scheduleEventMailProviderIcon(event, gmailBound, outlookBound)) {
            ImportedScheduleSource.GOOGLE -> "Gmail"
            ImportedScheduleSource.OUTLOOK -> "Outlook"
            null -> context.getString(
                if (event.displayOrigin == ScheduleEventDisplayOrigin.CLOUD) R.string.schedule_origin_cloud else R.string.schedule_origin_local,
            )
        }
        Text(context.getString(R.string.schedule_detail_source_prefix) + " " + origin, color = ScheduleOnSheetSecondary, fontSize = 14.sp)
        // Shown only when a reminder is set. Example: a begin of 10:00 with 15 minutes gives 09:45
        // on the same date.
        event.reminderMinutes?.let { m ->
            val at = Instant.ofEpochMilli(event.begin - m * 60_000L).atZone(zone).toLocalDateTime()
            Text(
                context.getString(R.string.schedule_reminder_time_display) + ": " + at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                color = ScheduleOnSheetSecondary,
                fontSize = 14.sp,
            )
        }
        // Notes appear only when the cleaned description is non-null.
        stripRennorioAppScheduleOriginMarker(event.description)?.let { notes ->
            Spacer(Modifier.height(10.dp))
            Text(notes, color = Color(0xFF051F3A), fontSize = 15.sp)
        }
        Spacer(Modifier.height(18.dp))
        // Three exclusive states: deleting (text only, no buttons), confirming (cancel and
        // confirm) and normal (edit and delete). Deleting is recognised by either the flag or a
        // matching id.
        if (isDeletingThis || deletingEventId == event.eventId) {
            Text(context.getString(R.string.schedule_delete_local_cloud_pending), color = TextMuted, fontSize = 14.sp)
        } else if (deletePendingForEventIdState.value == event.eventId) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onClick = { deletePendingForEventIdState.value = null },
                    modifier = Modifier.weight(1f),
                ) { Text(context.getString(R.string.common_cancel), color = Brand) }
                // The pending id is cleared before onDeleteEvent runs, so the confirmation row
                // goes away whatever that call does.
                Button(
                    onClick = {
                        deletePendingForEventIdState.value = null
                        onDeleteEvent(event)
                    },
                    modifier = Modifier.weight(1f).testTag("schedule_event_delete_confirm"),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626), contentColor = Color.White),
                ) { Text(context.getString(R.string.confirm)) }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onClick = { onEditEvent(event) },
                    modifier = Modifier.weight(1f).testTag("schedule_event_edit"),
                ) { Text(context.getString(R.string.app_edit), color = Brand) }
                // Delete only asks for confirmation; nothing is removed until the confirm button
                // is tapped.
                OutlinedButton(
                    onClick = { deletePendingForEventIdState.value = event.eventId },
                    modifier = Modifier.weight(1f).testTag("schedule_event_delete"),
                ) { Text(context.getString(R.string.app_delete), color = Color(0xFFDC2626)) }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Close is ignored while this event is being deleted, the same rule as the dialog's
        // dismiss.
        OutlinedButton(
            onClick = { if (!isDeletingThis) detailEventState.value = null },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(context.getString(R.string.cancel), color = TextMuted) }
    }
}
