package com.example.dymestyandroid.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Shows [message] in a snackbar; suspends until it is dismissed, like showSnackbar.
 */
internal suspend fun SnackbarHostState.show(message: String) {
    showSnackbar(message)
}
