/*
 * Shows a snackbar with the add-failed string resource, suspending the caller until the snackbar
 * is dismissed.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.example.dymestyandroid.R

/** 追加失敗の Snackbar を表示 */
internal suspend fun showAddFailedSnackbar(snackbarHostState: SnackbarHostState, context: Context) {
    snackbarHostState.showSnackbar(context.getString(R.string.calendar_add_failed))
}
