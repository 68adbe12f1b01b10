/*
 * Chooses whether the calendar shows a whole year or one month.
 */
package com.example.dymestyandroid.ui

enum class CalendarZoomMode {
    YEAR,
    MONTH
}
