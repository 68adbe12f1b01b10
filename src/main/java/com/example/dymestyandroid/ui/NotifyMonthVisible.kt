/*
 * Forwards monthStart to onMonthVisible, throwing NullPointerException if it is null.
 */
package com.example.dymestyandroid.ui

import java.time.LocalDate

private suspend fun notifyMonthVisible(
    onMonthVisible: (LocalDate) -> Unit,
    monthStart: LocalDate?,
) {
    onMonthVisible(monthStart!!)
}
