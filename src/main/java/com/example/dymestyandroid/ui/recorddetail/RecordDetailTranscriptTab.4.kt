/*
 * Helpers for the record transcript tab that move the lazy transcript list so the active segment's
 * anchor row sits at an offset derived from the playback position, check whether the active line
 * already sits at the viewport centre, and build the modifier for tappable labels. The scroll
 * helper raises an atomic flag around the scroll, so state readers can tell programmatic scrolling
 * apart from user scrolling. The alignment check and the scroll share the same inputs: items,
 * segment index, viewport width and the per-segment speaker maps.
 */
package com.example.dymestyandroid.ui.recorddetail

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Scrolls the anchor row of the active segment to its computed offset, animated or instantly.
 * Does nothing when the active segment has no anchor row. The programmatic-scroll flag is set
 * while scrolling and cleared afterwards, also when the scroll fails or is cancelled.
 */
private suspend fun scrollToActivePlayhead(
    transcriptListItems: List<TranscriptListItem>,
    activeSegmentIndex: Int,
    programmaticScrollInProgress: AtomicBoolean,
    listState: LazyListState,
    setProgrammaticScrolling: (Boolean) -> Unit,
    transcriptRaw: List<Segment>,
    adjustedPositionMs: Double,
    viewportWidthPx: MutableIntState,
    speakerIndexBySegmentIndex: SnapshotStateMap<Int, Int>,
    speakerWidthBySegmentIndex: SnapshotStateMap<Int, Int>,
    animate: Boolean,
) {
    // A null anchor ends the call before the flag is touched, so a segment without a row never
    // reports a scroll in progress.
    val anchorIndex =
        lazyScrollAnchorIndexForActiveSegment(transcriptListItems, activeSegmentIndex) ?: return
    // The offset depends on the adjusted playback position inside the segment and on the speaker
    // index and width recorded for it, so it is worked out before any flag changes.
    val scrollOffset =
        computeScrollOffsetForActiveSegment(
            activeSegmentIndex,
            transcriptRaw,
            adjustedPositionMs,
            viewportWidthPx,
            speakerIndexBySegmentIndex,
            speakerWidthBySegmentIndex,
        )
    // Raised right before the suspending scroll so the flag stays true for the whole time the list
    // is being moved by code.
    programmaticScrollInProgress.set(true)
    try {
        // animateScrollToItem suspends until the animation ends or is cancelled, while
        // scrollToItem jumps in one step.
        if (animate) {
            listState.animateScrollToItem(anchorIndex, scrollOffset)
        } else {
            listState.scrollToItem(anchorIndex, scrollOffset)
        }
    } finally {
        // Runs even when the scroll throws or its coroutine is cancelled, for example when a user
        // drag interrupts the animation, so the flag cannot stay stuck at true.
        programmaticScrollInProgress.set(false)
        setProgrammaticScrolling(false)
    }
}

/**
 * `true` if the horizontal center of the active line is within 24 px of the viewport center.
 */
private fun isAlignedWithPlayhead(
    transcriptListItems: List<TranscriptListItem>,
    activeSegmentIndex: Int,
    listState: LazyListState,
    viewportWidthPx: MutableIntState,
    transcriptRaw: List<Segment>,
    adjustedPositionMs: Double,
    speakerIndexBySegmentIndex: SnapshotStateMap<Int, Int>,
    speakerWidthBySegmentIndex: SnapshotStateMap<Int, Int>,
): Boolean {
    // A null position from the helper means the line cannot be placed, and the check then answers
    // false.
    val textCenterX =
        playheadOffsetInViewportPx(
            transcriptListItems,
            activeSegmentIndex,
            listState,
            viewportWidthPx,
            transcriptRaw,
            adjustedPositionMs,
            speakerIndexBySegmentIndex,
            speakerWidthBySegmentIndex,
        ) ?: return false
    // Example: with a 1080 px viewport the target is 540; a centre at 560 differs by 20 and counts
    // as aligned, while one at 570 differs by 30 and does not.
    val ideal = viewportWidthPx.intValue / 2
    val xTol = 24
    return abs(textCenterX - ideal) <= xTol
}

/**
 * Only when both isVisible and isRecordPublicAccess are true does the label get the styled
 * background and a tap handler; otherwise it only fills the width.
 */
@Composable
private fun editClickModifier(
    isRecordPublicAccess: Boolean,
    isVisible: Boolean,
    speakerPanelVisible: Boolean,
    context: Context,
    setEditing: (Boolean) -> Unit,
    onTranscriptionSavedOptimistic: (String) -> Unit,
    transcriptionByIndexRefAfterSuccess: (String) -> Unit,
    onSaveSpeakerName: (Int) -> Unit,
    getDisplayName: (String) -> Unit,
    speakerNamesStateRefAfterSuccess: (Int) -> Unit,
    setError: (String) -> Unit,
    segmentStartMs: Long,
    onSaveSpeakerAssignment: (String, Int) -> Unit,
    editDialogUpdate: (EditDialogState) -> Unit,
    labelText: String,
    isSpeaker: Boolean,
    segmentIndex: Int? = null,
    speakerId: String? = null,
    lineIndex: Int? = null,
    parentText: String? = null,
): Modifier = if (isVisible && isRecordPublicAccess) {
    // with(UiUtil) brings the noRippleClick extension into scope.
    with(UiUtil) {
        // Background is applied before padding, so the rounded fill also covers the padded area,
        // and each tap passes every argument to editClickModifierAction.
        Modifier.fillMaxWidth().background(backgroundPrimary, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .noRippleClick(
                onClick = {
                    editClickModifierAction(
                        speakerPanelVisible,
                        context,
                        setEditing,
                        isSpeaker,
                        onTranscriptionSavedOptimistic,
                        labelText,
                        transcriptionByIndexRefAfterSuccess,
                        onSaveSpeakerName,
                        segmentIndex,
                        getDisplayName,
                        speakerId,
                        speakerNamesStateRefAfterSuccess,
                        lineIndex,
                        setError,
                        parentText,
                        segmentStartMs,
                        onSaveSpeakerAssignment,
                        editDialogUpdate
                    )
                },
            )
    }
} else Modifier.fillMaxWidth()
