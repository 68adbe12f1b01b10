/*
 * Scrolls the transcript list to the active playhead at launch by handing every input unchanged to
 * scrollToActivePlayhead and asking for an animated scroll.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.dymestyandroid.api.Segment

import java.util.concurrent.atomic.AtomicBoolean

/**
 * It suspends, so it must be called from a coroutine. autoScrollingRef is the same kind of flag
 * that ScrollDetachmentCollector checks: while it is set, scroll events there are not treated as
 * user scrolling.
 */
private suspend fun scrollToActivePlayheadOnLaunch(
    listItems: List<TranscriptListItem>,
    sortedSegments: List<Segment>,
    activeSegmentIndex: Int,
    currentPlaySec: Double,
    contentViewportHeightPx: MutableIntState,
    segmentHeightByIndex: SnapshotStateMap<Int, Int>,
    speakerLabelHeightByIndex: SnapshotStateMap<Int, Int>,
    lazyListState: LazyListState,
    autoScrollingRef: AtomicBoolean,
    onIsContentScrollDetachedByUserChange: (Boolean) -> Unit
) {
    scrollToActivePlayhead(
        transcriptListItems = listItems,
        activeSegmentIndex = activeSegmentIndex,
        programmaticScrollInProgress = autoScrollingRef,
        listState = lazyListState,
        setProgrammaticScrolling = onIsContentScrollDetachedByUserChange,
        transcriptRaw = sortedSegments,
        adjustedPositionMs = currentPlaySec,
        viewportWidthPx = contentViewportHeightPx,
        speakerIndexBySegmentIndex = segmentHeightByIndex,
        speakerWidthBySegmentIndex = speakerLabelHeightByIndex,
        animate = true,
    )
}
