/*
 * Drops a month's loading flag and returns its previous value, or null if none was set.
 */
package com.example.dymestyandroid.ui

import java.time.LocalDate

internal suspend fun requestMarkedDatesClearLoading(
    loadingMarkedMonths: MutableMap<LocalDate, Boolean>,
    monthStart: LocalDate,
): Boolean? {
    return loadingMarkedMonths.remove(monthStart)
}
