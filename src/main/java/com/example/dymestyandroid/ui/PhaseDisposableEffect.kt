package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * DisposableEffect that inspects the current phase when the composable is disposed
 */
@Composable
internal fun PhaseDisposableEffect(phase: MutableState<String>) {
    // Keyed on Unit, so the effect is set up once and onDispose runs only when the composable
    // leaves composition.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            // No cleanup is performed for the active phases
            if (phase.value == "downloading" || phase.value == "connecting" || phase.value == "updating" || phase.value == "waiting_restart") {
            }
        }
    }
}
