/*
 * Runs the same bounded poll as pollRecordState with an identical body, so a change to the count
 * or timing here is not picked up there.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Queries the bridge recording state up to 4 times, 250 ms apart,
 * then requests a one-shot overlay query.
 * Bounded, no infinite loops.
 */
internal suspend fun pollRecordStateRepeat(
    context: Context,
    startPhase: MutableState<RecordStartPhase>,
) {
    repeat(4) {
        queryRecStateIfAllowed(context, startPhase)
        // The delay suspends the coroutine without blocking the thread. If the coroutine is
        // cancelled, the delay throws and the overlay request is skipped.
        delay(250)
    }
    requestOverlayRecStateQueryIfAllowed(context, startPhase)
}
