/*
 * Reacts to a calendar zoom mode change. Month mode stops year scrolling and moves the visible
 * month to the selected date's month. Other modes stop month scrolling.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** 줌 모드가 바뀌면 실행된다. 월 모드에서는 연 스크롤 상태를 풀고 선택된 날짜가 속한 달의 첫날로 보이는 달을 맞추며, 그 밖의 모드에서는 월 스크롤 상태를 푼다. */
internal fun zoomableCalendarStripEffect(
    mode: CalendarZoomMode,
    onYearScrollStateChanged: (Boolean) -> Unit,
    selectedDate: LocalDate,
    onVisibleMonthStartChanged: (LocalDate) -> Unit,
    onMonthScrollStateChanged: (Boolean) -> Unit,
    visibleMonthStart: MutableState<LocalDate>,
) {
    if (mode == CalendarZoomMode.MONTH) {
        onYearScrollStateChanged(false)
        // Day 17 of any month becomes day 1 of that same month.
        val firstDay = selectedDate.withDayOfMonth(1)
        visibleMonthStart.value = firstDay
        onVisibleMonthStartChanged(firstDay)
    } else {
        onMonthScrollStateChanged(false)
    }
}
