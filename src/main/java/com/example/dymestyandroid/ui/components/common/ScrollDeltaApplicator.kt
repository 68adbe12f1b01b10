package com.example.dymestyandroid.ui.components.common

import androidx.compose.foundation.gestures.ScrollableState

/**
 * Applies incremental external scroll deltas to a [ScrollableState] through its public raw-delta
 * dispatcher, carrying any unconsumed part over to the next call in the same direction.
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

        // A remainder left from pushing past an edge is dropped once the direction reverses, so
        // it does not absorb the reverse scroll.
        if (remainder * delta < 0f) remainder = 0f
        remainder += delta
        val consumed = state.dispatchRawDelta(remainder)
        remainder -= consumed
    }
}
