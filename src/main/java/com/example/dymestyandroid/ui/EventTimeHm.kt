/*
 * Clamps hour and minute before summing: hour 25, minute 70 give 1439 minutes.
 */
package com.example.dymestyandroid.ui

internal data class EventTimeHm(val hour: Int, val minute: Int) {
    val totalMinutes: Int
        get() = hour.coerceIn(0, 23) * 60 + minute.coerceIn(0, 59)
}
