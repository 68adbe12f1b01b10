/*
 * Shows the snackbars queued on the given state through a default Material3 SnackbarHost, with no
 * custom snackbar layout.
 */
package com.example.dymestyandroid.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun AiChatSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(hostState = snackbarHostState)
}
