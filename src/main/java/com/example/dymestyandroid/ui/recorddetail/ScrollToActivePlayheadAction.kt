/*
 * Holds the transcript list, active segment index, playback position and layout measurements, and
 * on invoke hands them to scrollToActivePlayhead with animation turned on. The viewport height and
 * the two height maps are Compose state holders passed by reference. Reads made during the call
 * therefore see their current contents, not their values at construction.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.dymestyandroid.api.Segment

import java.util.concurrent.atomic.AtomicBoolean

class ScrollToActivePlayheadAction(
    private val listItems: List<TranscriptListItem>,
    private val activeSegmentIndex: Int,
    private val autoScrollingRef: AtomicBoolean,
    private val lazyListState: LazyListState,
    private val onIsContentScrollDetachedByUserChange: (Boolean) -> Unit,
    private val sortedSegments: List<Segment>,
    private val currentPlaySec: Double,
    private val contentViewportHeightPx: MutableIntState,
    private val segmentHeightByIndex: SnapshotStateMap<Int, Int>,
    private val speakerLabelHeightByIndex: SnapshotStateMap<Int, Int>,
) {
    /**
     * This is a suspend function, so it must be launched from a coroutine. The AtomicBoolean is
     * passed through as the programmatic-scroll flag, the kind ScrollDetachedCollector checks to
     * tell auto-scroll from a user scroll.
     */
    suspend fun invoke() {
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
}
