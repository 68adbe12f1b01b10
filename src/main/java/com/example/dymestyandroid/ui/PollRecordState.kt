/*
 * Runs a short, fixed-length poll of the recording state and passes the same start-phase state to
 * every helper call.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Queries the bridge recording state up to 4 times, 250 ms apart, then requests
// a one-shot overlay query. Bounded, no infinite loops.
internal suspend fun pollRecordState(
    context: Context,
    startPhase: MutableState<RecordStartPhase>,
) {
    repeat(4) {
        queryRecStateIfAllowed(context, startPhase)
        // The delay also follows the fourth query, so the overlay request starts about 4 × 250 =
        // 1000 ms after the first query.
        delay(250)
    }
    requestOverlayRecStateQueryIfAllowed(context, startPhase)
}
