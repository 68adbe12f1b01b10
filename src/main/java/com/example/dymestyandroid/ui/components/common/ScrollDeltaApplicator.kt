package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.gestures.ScrollableState

/**
 * Applies incremental external scroll deltas to a [ScrollableState] through its public raw-delta
 * dispatcher, carrying any unconsumed part over to the next call.
 */
internal class ScrollDeltaApplicator(
    private val state: ScrollableState,
) {
    private var remainder = 0f

    fun reset() {
        remainder = 0f
    }

    fun apply(delta: Float) {
        if (delta == 0f) return

        remainder += delta
        val consumed = state.dispatchRawDelta(remainder)
        remainder -= consumed
    }
}
