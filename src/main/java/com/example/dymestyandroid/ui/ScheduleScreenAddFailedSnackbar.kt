/*
 * Shows a snackbar with the localized calendar-add-failure message on the given host, suspending
 * until it is dismissed.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import com.example.dymestyandroid.R

internal suspend fun showAddFailedSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.calendar_add_failed))
}
