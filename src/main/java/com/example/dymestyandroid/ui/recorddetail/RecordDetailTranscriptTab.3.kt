/*
 * Scrolls a transcript list so that a chosen segment, and the playhead position inside it, lands
 * in view. The one function maps a segment index to a list anchor and scrolls to it. It then waits
 * for that segment's measured height to show up in a shared snapshot map, and scrolls again with a
 * computed pixel offset. An atomic flag shared with the caller marks the scroll as programmatic
 * for its whole run.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.dymestyandroid.api.Segment
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Scrolls the transcript list to the segment at [segmentIndex], waits briefly for that segment's
 * measured height, then scrolls again with the offset that places the playhead row in view.
 * Returns false when the segment has no list anchor or does not exist.
 */
private suspend fun scrollToSegment(
    items: List<TranscriptListItem>,
    segments: List<Segment>,
    programmaticScrollInFlight: AtomicBoolean,
    lazyListState: LazyListState,
    onProgrammaticScrollChanged: (Boolean) -> Unit,
    segmentHeightByIndex: SnapshotStateMap<Int, Int>,
    playheadSec: Double,
    rowHeightPx: MutableIntState,
    heightPxByBaseSegmentIndex: SnapshotStateMap<Int, Int>,
    segmentIndex: Int,
    isAnimatedScroll: Boolean,
): Boolean {
    // Both lookups come before the flag is set, so an early false return leaves the flag and the
    // callback untouched.
    val lazyIndex = lazyScrollAnchorIndexForActiveSegment(items, segmentIndex) ?: return false
    val seg = segments.getOrNull(segmentIndex) ?: return false
    programmaticScrollInFlight.set(true)
    try {
        // Phase 1 – bring the segment's anchor item to the top of the viewport.
        if (!isAnimatedScroll) {
            lazyListState.scrollToItem(lazyIndex)
        } else {
            lazyListState.animateScrollToItem(lazyIndex)
        }

        // Phase 2 – wait (at most 300 ms) until the segment's height has been measured.
        withTimeoutOrNull(300L) {
            // snapshotFlow re-reads the map after each snapshot change, and first suspends until a
            // height is present. If the timeout fires, the code goes on and computes the offset
            // from whatever the maps hold.
            snapshotFlow {
                segmentHeightByIndex[segmentIndex]
            }.first { it != null }
        }

        // Phase 3 – apply the offset that lands the playhead row inside the viewport.
        val scrollOffsetPx = computeScrollOffsetForSegment(
            rowHeightPx,
            segmentHeightByIndex,
            heightPxByBaseSegmentIndex,
            segmentIndex,
            playheadFractionForSegment(playheadSec, seg))
        if (isAnimatedScroll) {
            lazyListState.animateScrollToItem(lazyIndex, scrollOffsetPx)
        } else {
            lazyListState.scrollToItem(lazyIndex, scrollOffsetPx)
        }
        return true
    } finally {
        // This runs on success, on cancellation during either scroll or the wait, and on
        // exceptions, so the flag is always cleared and the callback receives false.
        programmaticScrollInFlight.set(false)
        onProgrammaticScrollChanged(false)
    }
}
