/*
 * Shows a snackbar with the localized file-too-large import message and suspends until that
 * snackbar is dismissed.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.example.dymestyandroid.R

internal suspend fun showFileTooLargeSnackbar(snackbar: SnackbarHostState, ctx: Context) {
    snackbar.showSnackbar(ctx.getString(R.string.file_import_too_large_1gb))
}
