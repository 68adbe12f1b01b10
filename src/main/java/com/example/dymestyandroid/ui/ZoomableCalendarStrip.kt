/*
 * The schedule calendar: in month zoom a vertical list of month pages (a window of months around
 * the selection that is rebuilt when the list reaches its edge, each page snapping to the top when
 * scrolling stops), in year zoom a list of years with their twelve months. Days with events carry a
 * dot. The month list helpers (window, dominant month, top alignment, top-month report) are shared
 * with MonthListSettleCollector, MonthSelectHandler and TopMonthCollector.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.ui.utils.UiUtil
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Draws a calendar in two zoom levels, and in month zoom keeps a scrolling window of month pages.
 * The window of month starts (`monthStarts`), the list state, the last reported top month
 * (`lastTopMonth`) and two flags live in `MonthList`. They are passed by reference to
 * `MonthListSettleCollector`, `TopMonthCollector`, `MonthSelectHandler` and the top-level month
 * helpers, so all of them read and replace the same window and flags. Scroll state and first
 * visible index reach the collectors through two `snapshotFlow`s, and a jump target is handled by
 * its own effect. Taps go through a handler built per page. Year zoom is a fixed list of years and
 * needs none of this state.
 */
private val MonthTitleHeight = 40.dp
private val WeekdayHeaderHeight = 28.dp
private val MinDayRowHeight = 38.dp
/**
 * -3..8 gives a window of twelve months with the target at index 3, which is also the index the
 * month list first shows.
 */
private const val MONTHS_BEFORE = 3
private const val MONTHS_AFTER = 8

/** Month title and weekday header above the day grid of one month page. */
internal fun monthZoomCalendarChromeBeforeGridHeight(): Dp = MonthTitleHeight + WeekdayHeaderHeight

/** Smallest month page: the chrome plus six day rows. */
internal fun monthZoomCalendarStripMinHeight(): Dp = monthZoomCalendarChromeBeforeGridHeight() + MinDayRowHeight * 6

/** Month starts of the list window; [targetMonthStart] stands at index 3. */
internal fun buildMonthListWindow(targetMonthStart: LocalDate): List<LocalDate> {
    // Day-of-month is normalised so `indexOf` and equality checks find the month, e.g. 2024-05-17
    // becomes 2024-05-01 and the window runs from 2024-02-01 to 2025-01-01.
    val t = targetMonthStart.withDayOfMonth(1)
    return (-MONTHS_BEFORE..MONTHS_AFTER).map { t.plusMonths(it.toLong()) }
}

/** Index of the month page covering the middle of the viewport, or null with nothing laid out. */
internal fun dominantMonthIndexByViewportMiddle(listState: LazyListState): Int? {
    val info = listState.layoutInfo
    // The page that spans the midpoint wins. When no page spans it, the tallest visible page is
    // used instead. With nothing visible, both lookups are null.
    val middle = (info.viewportStartOffset + info.viewportEndOffset) / 2
    return info.visibleItemsInfo.firstOrNull { it.offset <= middle && it.offset + it.size > middle }?.index
        ?: info.visibleItemsInfo.maxByOrNull { it.size }?.index
}

/** Scrolls month page [monthIndex] flush with the top of the list. */
internal suspend fun alignMonthTop(
    listState: LazyListState,
    monthStarts: MutableState<List<LocalDate>>,
    monthIndex: Int,
    animate: Boolean,
) {
    // The index is clamped into the window, e.g. 15 in a twelve-month window scrolls to 11. For an
    // empty list the upper bound is coerced to 0, so the range stays valid.
    val idx = monthIndex.coerceIn(0, (monthStarts.value.size - 1).coerceAtLeast(0))
    // Both calls suspend until the scroll ends, so a caller can act after the page is in place.
    if (animate) listState.animateScrollToItem(idx) else listState.scrollToItem(idx)
}

/** Reports the month at [monthIndex] as the top month when it changed since the last report. */
internal fun emitTopMonthChanged(
    onTopMonthChanged: (LocalDate) -> Unit,
    monthStarts: MutableState<List<LocalDate>>,
    lastTopMonth: MutableState<LocalDate?>,
    monthIndex: Int,
) {
    // An index outside the window reports nothing. Setting `lastTopMonth` to null forces the next
    // call to report even an unchanged month.
    val month = monthStarts.value.getOrNull(monthIndex) ?: return
    if (month == lastTopMonth.value) return
    lastTopMonth.value = month
    onTopMonthChanged(month)
}

/**
 * When [rawIndex] is one of the first or last two pages, the window is rebuilt around that month
 * (which then stands at index 3) without moving what is on screen; returns the index to use.
 */
internal suspend fun expandWindowIfAtEdge(
    listState: LazyListState,
    monthStarts: MutableState<List<LocalDate>>,
    rawIndex: Int,
): Int {
    val list = monthStarts.value
    // With twelve months, indexes 2..9 pass through unchanged, and 0, 1, 10 and 11 rebuild the
    // window. In a window of fewer than five months the range is empty, so every index rebuilds.
    val month = list.getOrNull(rawIndex) ?: return rawIndex
    if (rawIndex in 2..(list.size - 3)) return rawIndex
    // Example: index 10 of a window from Feb 2024 is Dec 2024. The new window runs from Sep 2024
    // to Aug 2025, with Dec at index 3. Pages are keyed by date, so months present in both windows
    // keep their identity.
    monthStarts.value = buildMonthListWindow(month)
    // The pixel offset inside the first visible page is carried over to the new index 3.
    listState.scrollToItem(MONTHS_BEFORE, listState.firstVisibleItemScrollOffset)
    return MONTHS_BEFORE
}

/**
 * The calendar of the schedule screen in the zoom [calendarViewMode]. A day tap reports the day
 * through [onYearMonthSelected]; a month picked in year zoom goes to [onSelectedDateChanged].
 */
@Composable
internal fun ZoomableCalendarStrip(
    selectedDate: LocalDate,
    markedDates: Map<LocalDate, Boolean>,
    today: LocalDate,
    calendarViewMode: CalendarZoomMode,
    modifier: Modifier = Modifier,
    monthGridHeight: Dp = MinDayRowHeight * 6,
    onSelectedDateChanged: (LocalDate) -> Unit,
    onVisibleMonthChanged: (LocalDate) -> Unit,
    monthJumpTarget: LocalDate?,
    onMonthJumpComplete: () -> Unit,
    onMonthChipVisibleWhileYearZoom: (LocalDate) -> Unit,
    onMonthListScroll: (Boolean) -> Unit,
    onYearListScroll: (Boolean) -> Unit,
    onYearMonthSelected: (LocalDate) -> Unit,
) {
    // Each branch holds its own remembered state. Switching zoom drops that state, and returning
    // builds a fresh window around the `selectedDate` of that moment.
    when (calendarViewMode) {
        CalendarZoomMode.MONTH -> MonthList(
            selectedDate, markedDates, today, modifier, monthGridHeight, onVisibleMonthChanged, monthJumpTarget,
            onMonthJumpComplete, onMonthChipVisibleWhileYearZoom, onMonthListScroll, onYearMonthSelected,
        )
        CalendarZoomMode.YEAR -> YearList(
            selectedDate, markedDates, today, modifier, onSelectedDateChanged, onVisibleMonthChanged, onYearListScroll,
        )
    }
}

@Composable
private fun MonthList(
    selectedDate: LocalDate,
    markedDates: Map<LocalDate, Boolean>,
    today: LocalDate,
    modifier: Modifier,
    monthGridHeight: Dp,
    onVisibleMonthChanged: (LocalDate) -> Unit,
    monthJumpTarget: LocalDate?,
    onMonthJumpComplete: () -> Unit,
    onTopMonth: (LocalDate) -> Unit,
    onMonthListScroll: (Boolean) -> Unit,
    onDaySelected: (LocalDate) -> Unit,
) {
    // Remembered without a key, so later `selectedDate` changes do not rebuild the window. Only a
    // jump target or an edge rebuild replaces it.
    val monthStarts = remember { mutableStateOf(buildMonthListWindow(selectedDate.withDayOfMonth(1))) }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = MONTHS_BEFORE)
    // Starts null so the first top month is always reported.
    val lastTopMonth = remember { mutableStateOf<LocalDate?>(null) }
    val programmaticJumpInProgress = remember { mutableStateOf(false) }
    val settlingScrollSnap = remember { mutableStateOf(false) }
    val monthListScope = rememberCoroutineScope()
    // The collectors and handlers below are created once, so they call these delegates through
    // lambdas that read the latest callbacks at call time instead of capturing stale ones.
    val onTopMonthChanged by rememberUpdatedState { month: LocalDate ->
        onTopMonth(month)
        onVisibleMonthChanged(month)
    }
    val onSettled by rememberUpdatedState(onVisibleMonthChanged)
    val onScroll by rememberUpdatedState(onMonthListScroll)
    LaunchedEffect(listState) {
        // `distinctUntilChanged` hands the collector only the transitions between scrolling and
        // idle.
        snapshotFlow { listState.isScrollInProgress }.distinctUntilChanged().collect(
            MonthListSettleCollector(
                onScrollStateChanged = { onScroll(it) },
                listState = listState,
                onMonthSettled = { onSettled(it) },
                programmaticJumpInProgress = programmaticJumpInProgress,
                settlingScrollSnap = settlingScrollSnap,
                monthStarts = monthStarts,
                onTopMonthChanged = { onTopMonthChanged(it) },
                lastTopMonth = lastTopMonth,
            ),
        )
    }
    LaunchedEffect(listState) {
        // Emits each time a different page becomes the first visible item, including after the
        // window rebuilds.
        snapshotFlow { listState.firstVisibleItemIndex }.distinctUntilChanged().collect(
            TopMonthCollector({ onTopMonthChanged(it) }, monthStarts, lastTopMonth),
        )
    }
    // A jump request (today, a focused event) rebuilds the window if needed and aligns the month.
    LaunchedEffect(monthJumpTarget) {
        // The effect restarts whenever the target changes, and a null target does nothing. A new
        // target cancels a jump still running.
        val target = monthJumpTarget?.withDayOfMonth(1) ?: return@LaunchedEffect
        var idx = monthStarts.value.indexOf(target)
        // The target lies outside the window, so the window is rebuilt with it at index 3. The
        // top-month memory is reset so the jump's month is reported even if it equals the last
        // report.
        if (idx < 0) {
            monthStarts.value = buildMonthListWindow(target)
            lastTopMonth.value = null
            idx = MONTHS_BEFORE
        }
        // While this flag is set, the shared collectors and handlers can tell this scroll apart
        // from a user's.
        programmaticJumpInProgress.value = true
        try {
            // The jump is instant, not animated.
            alignMonthTop(listState, monthStarts, idx, animate = false)
            emitTopMonthChanged({ onTopMonthChanged(it) }, monthStarts, lastTopMonth, idx)
        } finally {
            programmaticJumpInProgress.value = false
            onMonthJumpComplete()
        }
    }
    LazyColumn(state = listState, modifier = modifier.testTag("schedule_month_list")) {
        // Keys are ISO date strings. Consecutive months never repeat, so keys are unique within a
        // window.
        itemsIndexed(monthStarts.value, key = { _, m -> m.toString() }) { _, monthStart ->
            val onDay = remember(monthStart, onDaySelected) {
                MonthSelectHandler(
                    monthStart = monthStart,
                    monthListScope = monthListScope,
                    onDateSelected = onDaySelected,
                    monthStarts = monthStarts,
                    lastTopMonth = lastTopMonth,
                    programmaticJumpInProgress = programmaticJumpInProgress,
                    settlingScrollSnap = settlingScrollSnap,
                    listState = listState,
                    onTopMonthChanged = { onTopMonthChanged(it) },
                )
            }
            MonthPage(monthStart, selectedDate, today, markedDates, monthGridHeight, onDay)
        }
    }
}

/**
 * Uses the device locale, e.g. "May 2024" in an English locale.
 */
private fun monthTitle(monthStart: LocalDate): String =
    monthStart.month.getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + monthStart.year

@Composable
private fun MonthPage(
    monthStart: LocalDate,
    selectedDate: LocalDate,
    today: LocalDate,
    markedDates: Map<LocalDate, Boolean>,
    gridHeight: Dp,
    onDay: (LocalDate) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Box(Modifier.fillMaxWidth().height(MonthTitleHeight), contentAlignment = Alignment.CenterStart) {
            Text(monthTitle(monthStart), color = Brand, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(Modifier.fillMaxWidth().height(WeekdayHeaderHeight), verticalAlignment = Alignment.CenterVertically) {
            for (i in 0 until 7) {
                // The header always starts on Sunday to match the grid. `plus` wraps past
                // Saturday.
                val dow = DayOfWeek.SUNDAY.plus(i.toLong())
                Text(
                    dow.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    color = TextMuted,
                    fontSize = 12.sp,
                )
            }
        }
        // Six weeks from the Sunday on or before the 1st; days of the neighbouring months are
        // shown faded and jump to their month when tapped.
        val gridStart = monthStart.minusDays((monthStart.dayOfWeek.value % 7).toLong())
        // Six equal rows with a 24dp floor. The default grid height of 228dp gives 38dp rows.
        val rowHeight = (gridHeight / 6).coerceAtLeast(24.dp)
        // Example: 1 May 2024 is a Wednesday (`value` 3), so the grid starts on 28 April. A month
        // starting on Sunday (`value` 7, mod 7 = 0) starts on its 1st. Forty-two cells always
        // cover the month, since an offset of at most 6 plus 31 days is 37.
        for (week in 0 until 6) {
            Row(Modifier.fillMaxWidth().height(rowHeight)) {
                for (d in 0 until 7) {
                    val day = gridStart.plusDays((week * 7 + d).toLong())
                    // `== true` treats a missing date and a `false` entry alike as unmarked.
                    DayCell(
                        day = day,
                        inMonth = day.month == monthStart.month,
                        selected = day == selectedDate,
                        isToday = day == today,
                        marked = markedDates[day] == true,
                        onClick = { onDay(day) },
                        modifier = Modifier.weight(1f).fillMaxSize(),
                    )
                }
            }
        }
    }
}

@Composable
private fun DayCell(
    day: LocalDate,
    inMonth: Boolean,
    selected: Boolean,
    isToday: Boolean,
    marked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The click uses a zero debounce. The test tag carries the ISO date, e.g.
    // `schedule_day_2024-05-01`.
    Box(
        modifier = with(UiUtil) { modifier.noRippleClick(debounceMillis = 0L, onClick = onClick) }
            .testTag("schedule_day_$day"),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The selected day gets a filled circle. Today gets an outline only when it is not
            // also selected.
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(if (selected) Brand else Color.Transparent)
                    .then(if (isToday && !selected) Modifier.border(1.dp, Brand, CircleShape) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = day.dayOfMonth.toString(),
                    color = when {
                        // Selection takes precedence over fading, so a selected day from a
                        // neighbouring month still shows white text.
                        selected -> Color.White
                        !inMonth -> TextMuted.copy(alpha = 0.5f)
                        else -> Color(0xFF051F3A)
                    },
                    fontSize = 14.sp,
                )
            }
            Spacer(Modifier.height(2.dp))
            // The dot slot is always laid out, so marked and unmarked cells keep the same height.
            // Days outside the month never show a dot.
            Box(
                Modifier
                    .size(5.dp)
                    .clip(CircleShape)
                    .background(if (marked && inMonth) Brand else Color.Transparent),
            )
        }
    }
}

@Composable
private fun YearList(
    selectedDate: LocalDate,
    markedDates: Map<LocalDate, Boolean>,
    today: LocalDate,
    modifier: Modifier,
    onMonthPicked: (LocalDate) -> Unit,
    onVisibleMonthChanged: (LocalDate) -> Unit,
    onYearListScroll: (Boolean) -> Unit,
) {
    // Eleven years, fixed from the first `selectedDate`, e.g. 2024 gives 2019..2029, with 2024 at
    // index 5.
    val years = remember { (selectedDate.year - 5..selectedDate.year + 5).toList() }
    // Index 5 is the selected year, so it opens at the top.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = 5)
    val onScroll by rememberUpdatedState(onYearListScroll)
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.distinctUntilChanged().collect { onScroll(it) }
    }
    LazyColumn(state = listState, modifier = modifier.testTag("schedule_year_list")) {
        itemsIndexed(years, key = { _, y -> y }) { _, year ->
            LaunchedEffect(year) {
                for (m in 1..12) onVisibleMonthChanged(LocalDate.of(year, m, 1))
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(year.toString(), color = Brand, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                for (row in 0 until 4) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (col in 0 until 3) {
                            // Row and column map to month numbers 1..12, e.g. row 2, column 1 is
                            // August.
                            val monthStart = LocalDate.of(year, row * 3 + col + 1, 1)
                            val isSelected = monthStart.year == selectedDate.year && monthStart.month == selectedDate.month
                            val isCurrent = monthStart.year == today.year && monthStart.month == today.month
                            // Scans the whole map for each month cell, counting only entries whose
                            // value is true.
                            val hasMarks = markedDates.any { (d, v) -> v && d.year == year && d.month == monthStart.month }
                            Column(
                                modifier = with(UiUtil) {
                                    // Clip comes before background and border so both follow the
                                    // rounded shape. The inner 12dp padding comes after the click,
                                    // so it is part of the tap area, while the outer 4dp is not.
                                    Modifier
                                        .weight(1f)
                                        .padding(vertical = 4.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (isSelected) Brand else Color.White)
                                        .then(if (isCurrent && !isSelected) Modifier.border(1.dp, Brand, RoundedCornerShape(10.dp)) else Modifier)
                                        .noRippleClick(debounceMillis = 0L) { onMonthPicked(monthStart) }
                                        .testTag("schedule_month_$monthStart")
                                        .padding(vertical = 12.dp)
                                },
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    monthStart.month.getDisplayName(TextStyle.SHORT, Locale.getDefault()),
                                    color = if (isSelected) Color.White else Color(0xFF051F3A),
                                    fontSize = 15.sp,
                                )
                                Spacer(Modifier.height(4.dp))
                                Box(
                                    Modifier
                                        .size(5.dp)
                                        .clip(CircleShape)
                                        .background(if (hasMarks) (if (isSelected) Color.White else Brand) else Color.Transparent),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
