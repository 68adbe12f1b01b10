/*
 * Renders the transcript of one recording as a lazy list and keeps it scrolled to the audio
 * playhead. Segment sorting, speaker blocks, speaker colours and list items are computed off the
 * main thread whenever the record, text or segments change, and correction underlines are
 * projected onto those segments and blocks. The measured heights of segments and speaker labels
 * sit in shared maps that every playhead calculation reads. Three scroll paths drive the list: a
 * one-shot jump to a requested segment, a per-frame follow loop while playing, and a
 * settle-to-playhead when paused. All three set programmaticScrollInProgressRef, so any other
 * scroll is treated as the user detaching from the playhead, and a capsule lets them re-attach.
 */
package com.example.dymestyandroid.ui.recorddetail

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineMapper
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineSpan
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.TextSelectionScrollGate
import com.example.dymestyandroid.ui.sanitizeSpeakerInput
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * positionMs is in milliseconds and is divided by 1000 before it is compared with segment start
 * and end. isContentScrollDetachedByUser is owned by the caller and changes only through its
 * callback. scrollToSegmentIndex is a one-shot request that stays pending until
 * onScrollToSegmentConsumed is called.
 */
@Composable
internal fun RecordDetailTranscriptTab(
    text: String,
    transcribeSegments: List<Segment>,
    positionMs: Int,
    playing: Boolean,
    playbackSpeed: Float = 1.0f,
    isContentScrollDetachedByUser: Boolean,
    onIsContentScrollDetachedByUserChange: (Boolean) -> Unit,
    showGeneratePrompt: Boolean,
    isEditing: Boolean,
    transcriptEditingEnabled: Boolean,
    emptyRecordState: Boolean,
    isWaitLoadSegments: Boolean,
    recordId: Long,
    onIsEditContractorChange: (Boolean) -> Unit,
    onEditedTextChange: (String) -> Unit,
    onEditingOriginalTextChange: (String) -> Unit,
    onEditingSegmentIndexChange: (Int) -> Unit,
    onEditingSpeakerIdChange: (String) -> Unit,
    onEditingLineIndexChange: (Int) -> Unit,
    onEditingParentTextChange: (String) -> Unit,
    onEditStateChange: (EditDialogState) -> Unit,
    onTranscriptEditClick: ((parentText: String, segmentIndex: Int) -> Unit)? = null,
    selectedHighlight: RecordDetailSearchSelection? = null,
    scrollToSegmentIndex: Int? = null,
    onScrollToSegmentConsumed: () -> Unit = {},
    correctionUnderlineSpans: List<CorrectionUnderlineSpan> = emptyList(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
    bottomChromeSpacerHeight: Dp = 0.dp,
    chromeVisible: Boolean = true,
    bodyTopPadding: Dp = 0.dp,
    onAtTopChanged: ((Boolean) -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    PinLazyListToBottomOnTopInset(listState, chromeVisible, bodyTopPadding)

    // The list counts as at the top while the first item is first and is scrolled by at most 12
    // px. An offset of 10 px reports true and 13 px reports false.
    if (onAtTopChanged != null) {
        LaunchedEffect(listState) {
            snapshotFlow {
                listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset <= 12
            }.collect { atTop ->
                onAtTopChanged(atTop)
            }
        }
    }

    // Keyed on recordId, so switching records resets this to null and the list shows only the
    // Loading item until the new computation arrives.
    val derived = remember(recordId) { mutableStateOf<TranscriptTabDerived?>(null) }

    // Any change to these keys restarts the work and cancels a computation still in flight. The
    // result is published before sync runs on IO, so the list does not wait for sync.
    LaunchedEffect(recordId, text, transcribeSegments, isWaitLoadSegments, showGeneratePrompt) {
        val d = withContext(Dispatchers.Default) {
            computeTranscriptTabDerived(
                text = text,
                transcribeSegments = transcribeSegments,
                isWaitLoadSegments = isWaitLoadSegments,
                showGeneratePrompt = showGeneratePrompt
            )
        }
        derived.value = d
        withContext(Dispatchers.IO) {
            logTranscriptText(recordId = recordId, text = text, segments = d.sortedSegments)
        }
    }

    val d = derived.value
    val sortedSegments = d?.sortedSegments ?: emptyList()
    val blocks = d?.blocks ?: emptyList()
    val speakerColorIndexMap = d?.speakerColorIndexMap ?: emptyMap()
    // Before the first result exists, the list holds a single Loading item and there are no
    // segments, so every scroll path below stays idle.
    val listItems = d?.listItems ?: listOf(TranscriptListItem.Loading)
    
    // While editing, no underlines are shown, which also makes both offset maps below empty.
    val effectiveCorrectionSpans = if (isEditing) emptyList() else correctionUnderlineSpans
    // Projects the correction spans onto the sorted segments and groups them by segment index,
    // keeping only (start, end) pairs. For example, two spans that land in segment 3 give {3:
    // [(s1, e1), (s2, e2)]}.
    val segmentOffsetSpans = remember(sortedSegments, effectiveCorrectionSpans) {
        if (effectiveCorrectionSpans.isNotEmpty() && sortedSegments.isNotEmpty()) {
            CorrectionUnderlineMapper.projectSpansToSegments(
                segments = sortedSegments,
                spans = effectiveCorrectionSpans
            )
                .groupBy { it.segmentIndex }
                .mapValues { (_, list) -> list.map { it.start to it.end } }
        } else {
            emptyMap()
        }
    }
    
    // Projects the same spans onto speaker-block contents located within the full text. text is a
    // key because the projection measures against it.
    val speakerBlocksOffsetSpans = remember(blocks, effectiveCorrectionSpans, text) {
        if (effectiveCorrectionSpans.isNotEmpty() && blocks.isNotEmpty()) {
            CorrectionUnderlineMapper.projectSpansToPlainBlocks(
                plainTranscript = text,
                blockBodies = blocks.map { it.content },
                spans = effectiveCorrectionSpans
            ).groupBy { it.segmentIndex }
                .mapValues { (_, list) -> list.map { it.start to it.end } }
        } else {
            emptyMap()
        }
    }

    // hasEnteredEditMode stops the first launch, where isEditing is already false, from
    // suppressing follow. Only a real exit from edit mode pauses playhead following, and only for
    // 400 ms.
    var hasEnteredEditMode by remember { mutableStateOf(false) }
    var suppressPlayheadFollow by remember { mutableStateOf(false) }

    LaunchedEffect(isEditing) {
        if (isEditing) {
            hasEnteredEditMode = true
        } else if (hasEnteredEditMode) {
            suppressPlayheadFollow = true
            delay(400)
            suppressPlayheadFollow = false
        }
    }

    val currentPlaySec = positionMs / 1000.0
    // These height maps are keyed on sortedSegments and also cleared by the effect below, so
    // heights measured for an old segment list are never applied to a new one.
    val segmentHeightByIndex = remember(sortedSegments) { mutableStateMapOf<Int, Int>() }
    val speakerLabelHeightByIndex = remember(sortedSegments) { mutableStateMapOf<Int, Int>() }
    // Shared by every code-driven scroll and by the detach watcher, so a scroll started here is
    // not mistaken for a user drag.
    val programmaticScrollInProgressRef = remember { java.util.concurrent.atomic.AtomicBoolean(false) }
    // Zero until the first onSizeChanged below. The follow loop skips frames while it is zero.
    val contentViewportHeightPx = remember { mutableIntStateOf(0) }
    // The active segment is the first one that contains the time. The end is exclusive, except for
    // the last segment, whose end is inclusive. Otherwise it is the last segment that ended before
    // the time, or 0. With segments [0,2) and [3,5): 2.5 s gives 0, 6 s gives 1, and -1 is
    // returned only for an empty list.
    val activeSegmentIndexPlayhead = remember(sortedSegments, positionMs) {
        val timeSec = positionMs / 1000.0
        if (sortedSegments.isEmpty()) {
            -1
        } else {
            val exactIdx = sortedSegments.indexOfFirst { segment ->
                timeSec >= segment.start && (
                    timeSec < segment.end || (segment == sortedSegments.last() && timeSec <= segment.end)
                )
            }
            when {
                exactIdx >= 0 -> exactIdx
                else -> {
                    sortedSegments.indexOfLast { timeSec > it.end }.takeIf { it >= 0 } ?: 0
                }
            }
        }
    }

    LaunchedEffect(sortedSegments) {
        segmentHeightByIndex.clear()
        speakerLabelHeightByIndex.clear()
    }

    // Reading these values in composition makes the paused-settle effect re-run once the active
    // segment has been measured.
    val activeSegmentHeight = segmentHeightByIndex[activeSegmentIndexPlayhead]
    val activeSpeakerLabelHeight = speakerLabelHeightByIndex[activeSegmentIndexPlayhead]

    // Relaunches when list items or viewport height change, so a request that cannot be served yet
    // is retried. It is consumed only when scrollToSegment reports success.
    LaunchedEffect(scrollToSegmentIndex, listItems, contentViewportHeightPx.intValue) {
        val target = scrollToSegmentIndex ?: return@LaunchedEffect
        if (sortedSegments.isEmpty()) return@LaunchedEffect
        // A segment with no anchor item in the list cannot be scrolled to yet, so the request is
        // left pending.
        if (lazyScrollAnchorIndexForActiveSegment(listItems, target) == null) return@LaunchedEffect
        if (
            scrollToSegment(
                listItems,
                sortedSegments,
                programmaticScrollInProgressRef,
                listState,
                onIsContentScrollDetachedByUserChange,
                segmentHeightByIndex,
                currentPlaySec,
                contentViewportHeightPx,
                speakerLabelHeightByIndex,
                target,
                true
            )
        ) {
            onScrollToSegmentConsumed()
        }
    }

    // A scroll that the code did not start detaches the transcript from the playhead.
    LaunchedEffect(sortedSegments.isNotEmpty(), isEditing) {
        // No watcher runs while editing, so scrolls during an edit never detach the view.
        if (sortedSegments.isEmpty() || isEditing) {
            return@LaunchedEffect
        }
        // This only ever sets detached to true. Re-attaching happens through the follow jump, the
        // paused alignment check, or the capsule.
        snapshotFlow { listState.isScrollInProgress }
            .collect { inProgress ->
                if (inProgress && !programmaticScrollInProgressRef.get() && sortedSegments.isNotEmpty() && !isEditing) {
                    onIsContentScrollDetachedByUserChange(true)
                }
            }
    }

    // Toggling any of these conditions restarts the follow loop, which resets its timing anchor.
    val playingFollowEnabled = playing && !isContentScrollDetachedByUser && !isEditing && !suppressPlayheadFollow
    // These updated-state holders let the long-running loop read the latest values without being
    // restarted on every position report.
    val followPositionMs = rememberUpdatedState(positionMs)
    val followPlaybackSpeed = rememberUpdatedState(playbackSpeed)
    val followListItems = rememberUpdatedState(listItems)
    val followSortedSegments = rememberUpdatedState(sortedSegments)
    val followViewportHeightPx = rememberUpdatedState(contentViewportHeightPx.intValue)
    val followSegmentHeights = rememberUpdatedState(segmentHeightByIndex)
    val followSpeakerLabelHeights = rememberUpdatedState(speakerLabelHeightByIndex)

    // While playing, extrapolates the playhead between position reports on every frame and
    // eases the playhead line of the active segment toward the middle of the viewport.
    LaunchedEffect(playingFollowEnabled) {
        if (!playingFollowEnabled) return@LaunchedEffect
        // The anchor pairs a position with the frame time it applies to. anchorFrameMs of -1 means
        // the first frame has not been anchored yet.
        var anchorPositionMs = followPositionMs.value.toFloat()
        var lastReportedPositionMs = followPositionMs.value
        var anchorFrameMs = -1L
        while (true) {
            val frameMs = withFrameMillis { it }
            // While another scroll is running, such as a user drag or a segment jump, the loop
            // skips work and simply waits for the next frame.
            if (listState.isScrollInProgress) continue
            val reportedPositionMs = followPositionMs.value
            // The 0.01 floor keeps the extrapolation moving forward even at zero speed.
            val speed = followPlaybackSpeed.value.coerceAtLeast(0.01f)
            // On each new report, the code compares it with where extrapolation from the old
            // anchor would be. With an anchor of 10000 ms at frame 1000, speed 1.5 and a new
            // report at frame 1100, the predicted position is 10150. A report of 10100 drifts by
            // -50 and is raised to max(10100, 10150 - 48) = 10102. A report of 9800 (drift -350)
            // or any report ahead of the prediction is taken as is.
            if (reportedPositionMs != lastReportedPositionMs || anchorFrameMs < 0L) {
                val predictedMs = if (anchorFrameMs >= 0L) {
                    anchorPositionMs + (frameMs - anchorFrameMs) * speed
                } else {
                    reportedPositionMs.toFloat()
                }
                anchorPositionMs = reportedPositionMs.toFloat()
                val driftMs = anchorPositionMs - predictedMs
                // A report slightly behind the extrapolated position only pulls the playhead back a little.
                if (abs(driftMs) <= 250f && driftMs < 0f) {
                    anchorPositionMs = max(anchorPositionMs, predictedMs - 32f * speed)
                }
                anchorFrameMs = frameMs
                lastReportedPositionMs = reportedPositionMs
            }
            val smoothPositionMs = (frameMs - anchorFrameMs) * speed + anchorPositionMs
            val items = followListItems.value
            val segments = followSortedSegments.value
            val viewportHeightPx = followViewportHeightPx.value
            if (segments.isEmpty() || viewportHeightPx <= 0) continue
            val playSec = smoothPositionMs / 1000.0
            // Applies the same active-segment rule as above, but to the smoothed position.
            val exactIdx = segments.indexOfFirst { seg ->
                playSec >= seg.start && (
                    playSec < seg.end || (seg == segments.last() && playSec <= seg.end)
                )
            }
            val segmentIndex = if (exactIdx >= 0) {
                exactIdx
            } else {
                segments.indexOfLast { playSec > it.end }.takeIf { it >= 0 } ?: 0
            }
            // Skips the frame when no list item anchors the segment.
            val anchorItemIndex = lazyScrollAnchorIndexForActiveSegment(items, segmentIndex) ?: continue
            val segment = segments.getOrNull(segmentIndex) ?: continue
            // The 0.001 s floor avoids division by zero for zero-length segments.
            val durationSec = (segment.end - segment.start).coerceAtLeast(0.001)
            val progress = when {
                playSec <= segment.start -> 0.0
                playSec >= segment.end -> 1.0
                else -> ((playSec - segment.start) / durationSec).coerceIn(0.0, 1.0)
            }
            val segmentHeight = followSegmentHeights.value[segmentIndex]
            val speakerLabelHeight = followSpeakerLabelHeights.value[segmentIndex]?.toFloat() ?: 0f
            // The playhead sits below the speaker label, a fraction of the way down the segment's
            // text. With height 200, label 40 and progress 0.25, it is 90 px into the item. The
            // value is null until the segment has been measured.
            val playheadOffsetInItem = if (segmentHeight != null && segmentHeight > 0) {
                segmentHeight.toFloat() * progress.toFloat() + speakerLabelHeight
            } else {
                null
            }
            val itemInfo = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == anchorItemIndex }
            // When the anchor item is visible, the list eases toward centring the playhead. With a
            // viewport of 1000 and the playhead at 600, the distance is 100 and the step is 22 px.
            // At 700 the 44 px step is capped at 40. Distances under 1.5 px are ignored to avoid
            // jitter.
            if (itemInfo != null && playheadOffsetInItem != null) {
                val playheadY = itemInfo.offset + playheadOffsetInItem
                val distanceFromCenter = playheadY - viewportHeightPx / 2f
                if (abs(distanceFromCenter) >= 1.5f) {
                    val step = (distanceFromCenter * 0.22f).coerceIn(-40f, 40f)
                    // The flag marks this scroll as code-driven, and finally clears it even if the
                    // coroutine is cancelled mid-scroll.
                    programmaticScrollInProgressRef.set(true)
                    try {
                        listState.scroll { scrollBy(step) }
                    } finally {
                        programmaticScrollInProgressRef.set(false)
                    }
                }
            } else {
                // The anchor item is off screen or not yet measured, so the list jumps to it. The
                // offset is chosen to centre the playhead, clamped at 0, or is 0 before
                // measurement. The view is then marked as attached.
                programmaticScrollInProgressRef.set(true)
                try {
                    val scrollOffset = if (playheadOffsetInItem != null) {
                        (playheadOffsetInItem - viewportHeightPx / 2f).toInt().coerceAtLeast(0)
                    } else {
                        0
                    }
                    listState.scrollToItem(anchorItemIndex, scrollOffset)
                    onIsContentScrollDetachedByUserChange(false)
                } finally {
                    programmaticScrollInProgressRef.set(false)
                }
            }
        }
    }

    // This is the paused path. Its keys include the active segment's measured heights, so it
    // settles again once layout supplies them.
    LaunchedEffect(
        positionMs,
        isContentScrollDetachedByUser,
        listItems,
        activeSegmentHeight,
        activeSpeakerLabelHeight,
        contentViewportHeightPx.intValue,
        isEditing,
        suppressPlayheadFollow,
        playing
    ) {
        if (isEditing || suppressPlayheadFollow) {
            return@LaunchedEffect
        }
        // Playback is handled by the follow loop, and a detached user keeps the position they
        // chose.
        if (playing || isContentScrollDetachedByUser) {
            return@LaunchedEffect
        }
        // If the playhead is already aligned, the view is only marked as attached and no scroll
        // happens.
        if (
            isAlignedWithPlayhead(
                listItems,
                activeSegmentIndexPlayhead,
                listState,
                contentViewportHeightPx,
                sortedSegments,
                currentPlaySec,
                segmentHeightByIndex,
                speakerLabelHeightByIndex
            )
        ) {
            onIsContentScrollDetachedByUserChange(false)
            return@LaunchedEffect
        }
        scrollToActivePlayhead(
            listItems,
            activeSegmentIndexPlayhead,
            programmaticScrollInProgressRef,
            listState,
            onIsContentScrollDetachedByUserChange,
            sortedSegments,
            currentPlaySec,
            contentViewportHeightPx,
            segmentHeightByIndex,
            speakerLabelHeightByIndex,
            true
        )
    }

    val density = LocalDensity.current
    // Two body line heights, converted to Dp with the current density, are passed to the body
    // content.
    val bodyTwoLineHeight = with(density) { TranscriptBodyLineHeight.toDp() } * 2
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { contentViewportHeightPx.intValue = it.height },
        contentAlignment = Alignment.TopStart
    ) {
        TextSelectionScrollGate { selectionActive ->
            SelectionContainer {
                TranscriptBodyContent(
                    selectionActive = selectionActive,
                    listState = listState,
                    contentPadding = contentPadding,
                    listItems = listItems,
                    bodyTwoLineHeight = bodyTwoLineHeight,
                    speakerLabelHeightByIndex = speakerLabelHeightByIndex,
                    isEditing = isEditing,
                    transcriptEditingEnabled = transcriptEditingEnabled,
                    emptyRecordState = emptyRecordState,
                    context = context,
                    onIsEditContractorChange = onIsEditContractorChange,
                    onEditedTextChange = onEditedTextChange,
                    onEditingOriginalTextChange = onEditingOriginalTextChange,
                    onEditingSegmentIndexChange = onEditingSegmentIndexChange,
                    onEditingSpeakerIdChange = onEditingSpeakerIdChange,
                    onEditingLineIndexChange = onEditingLineIndexChange,
                    onEditingParentTextChange = onEditingParentTextChange,
                    recordId = recordId,
                    onTranscriptEditClick = onTranscriptEditClick,
                    onEditStateChange = onEditStateChange,
                    speakerColorIndexMap = speakerColorIndexMap,
                    segmentHeightByIndex = segmentHeightByIndex,
                    segmentOffsetSpans = segmentOffsetSpans,
                    selectedHighlight = selectedHighlight,
                    activeSegmentIndex = activeSegmentIndexPlayhead,
                    currentPlaySec = currentPlaySec,
                    speakerBlocksOffsetSpans = speakerBlocksOffsetSpans,
                    bottomChromeSpacerHeight = bottomChromeSpacerHeight
                )
            }
        }

        // The return capsule appears only when the view is detached during playback. A paused,
        // detached view shows nothing.
        AnimatedVisibility(
            visible = isContentScrollDetachedByUser && playing,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = contentPadding.calculateBottomPadding()),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            GlassCapsule(
                modifier = Modifier
                    .height(40.dp)
                    .clickable {
                        // The click runs on the composition scope and uses the position and items
                        // captured at the last recomposition.
                        scope.launch {
                            scrollToActivePlayhead(
                                listItems,
                                activeSegmentIndexPlayhead,
                                programmaticScrollInProgressRef,
                                listState,
                                onIsContentScrollDetachedByUserChange,
                                sortedSegments,
                                currentPlaySec,
                                contentViewportHeightPx,
                                segmentHeightByIndex,
                                speakerLabelHeightByIndex,
                                true
                            )
                        }
                    },
                height = 40.dp,
                tint = HomeLiquidGlassParams.defaultTint
            ) {
                GoToPlaybackCapsuleContent()
            }
        }
    }
}

/*
 * Maps a playback time onto pixel positions in the transcript list, so the playhead can be kept at
 * mid-screen. A segment's progress fraction is turned into a y offset inside its list item from
 * per-index height maps. That offset then becomes either a centring scroll target or, when the
 * anchor item is visible, a position within the viewport. Every helper returns null or 0 while a
 * needed height is absent or not positive.
 */
/**
 * Thin wrappers that read or write the value of a Compose state holder.
 */
private fun readDerived(state: MutableState<TranscriptTabDerived>): TranscriptTabDerived = state.value
private fun readFlagFrist(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagFrist(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagSecond(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagSecond(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIntState(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
private fun playheadFractionForSegment(
    playheadSeconds: Double,
    segment: Segment,
): Double {
    val durationSeconds = (segment.end - segment.start).coerceAtLeast(0.001)
    // A playhead at or before the start gives 0 and one at or past the end gives 1, so only
    // playheads strictly inside the segment reach the division; e.g. start 10 s, end 14 s,
    // playhead 11 s gives 1 / 4 = 0.25.
    if (playheadSeconds <= segment.start) return 0.0
    if (playheadSeconds >= segment.end) return 1.0
    return ((playheadSeconds - segment.start) / durationSeconds).coerceIn(0.0, 1.0)
}

/** Playhead offset (px) inside the anchor item for the segment at [anchorIndex]. */
private fun playheadOffsetInAnchorPx(
    anchorIndex: Int,
    segments: List<Segment>,
    playheadSeconds: Double,
    mainHeightByIndex: SnapshotStateMap<Int, Int>,
    preMainHeightByIndex: SnapshotStateMap<Int, Int>,
): Int? {
    if (anchorIndex < 0) return null
    val segment = segments.getOrNull(anchorIndex) ?: return null
    val fraction = playheadFractionForSegment(playheadSeconds, segment)
    return offsetInAnchorPx(
        anchorIndex,
        fraction,
        mainHeightByIndex,
        preMainHeightByIndex,
    )
}

/**
 * Y offset (px) inside the **anchor** [LazyColumn] item: content above main text + linear
 * interpolation along the main text height by [leadingFraction].
 */
private fun offsetInAnchorPx(
    anchorIndex: Int,
    leadingFraction: Double,
    mainHeightByIndex: SnapshotStateMap<Int, Int>,
    preMainHeightByIndex: SnapshotStateMap<Int, Int>,
): Int? {
    if (anchorIndex < 0) return null
    // A missing or non-positive main height yields no offset, while a missing pre-main height
    // counts as 0.
    val mainH = mainHeightByIndex[anchorIndex] ?: return null
    if (mainH <= 0) return null
    val pre = preMainHeightByIndex[anchorIndex] ?: 0
    // Truncates toward zero; e.g. main height 200, pre height 40, fraction 0.25 gives 40 + 50 = 90
    // px from the item top.
    val linear = (mainH * leadingFraction.coerceIn(0.0, 1.0)).toInt()
    return pre + linear
}

/**
 * Scroll offset that places the playhead at the middle of the viewport, never below 0.
 */
private fun computeScrollOffsetForSegment(
    anchorIndex: Int,
    fraction: Double,
    viewportHeightPx: MutableIntState,
    mainHeightByIndex: SnapshotStateMap<Int, Int>,
    preMainHeightByIndex: SnapshotStateMap<Int, Int>,
): Int {
    // Unlike the offset helpers, this falls back to 0 rather than null, so callers always get a
    // scroll value.
    if (anchorIndex < 0) return 0
    val viewport = readIntState(viewportHeightPx)
    if (viewport <= 0) return 0
    val inAnchor = offsetInAnchorPx(
        anchorIndex,
        fraction,
        mainHeightByIndex,
        preMainHeightByIndex,
    ) ?: return 0
    // Subtracting half the viewport puts the point at mid-screen; e.g. 900 px in a 600 px viewport
    // gives 600, while 90 gives -210 and is clamped to 0.
    val target = inAnchor - viewport / 2
    return target.coerceAtLeast(0)
}

/** Playhead position (px) relative to the list viewport, or null when the anchor item is not visible. */
private fun playheadOffsetInViewportPx(
    items: List<TranscriptListItem>,
    activeSegmentIndex: Int,
    listState: LazyListState,
    viewportHeightPx: MutableIntState,
    segments: List<Segment>,
    playheadSeconds: Double,
    mainHeightByIndex: SnapshotStateMap<Int, Int>,
    preMainHeightByIndex: SnapshotStateMap<Int, Int>,
): Int? {
    if (readIntState(viewportHeightPx) <= 0) return null
    // The anchor is matched by lazy item index among visible items, while the heights are read by
    // activeSegmentIndex.
    val anchorIdx = lazyScrollAnchorIndexForActiveSegment(items, activeSegmentIndex) ?: return null
    val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == anchorIdx } ?: return null
    val inAnchor = playheadOffsetInAnchorPx(
        activeSegmentIndex,
        segments,
        playheadSeconds,
        mainHeightByIndex,
        preMainHeightByIndex,
    ) ?: return null
    // The item's offset is its top relative to the viewport start, so adding the in-item offset
    // gives the playhead's y on screen.
    return info.offset + inAnchor
}

private fun computeScrollOffsetForActiveSegment(
    activeIndex: Int,
    segments: List<Segment>,
    playheadSeconds: Double,
    viewportHeightPx: MutableIntState,
    mainHeightByIndex: SnapshotStateMap<Int, Int>,
    preMainHeightByIndex: SnapshotStateMap<Int, Int>,
): Int {
    if (activeIndex < 0) return 0
    val seg = segments.getOrNull(activeIndex) ?: return 0
    val fraction = playheadFractionForSegment(playheadSeconds, seg)
    return computeScrollOffsetForSegment(
        activeIndex,
        fraction,
        viewportHeightPx,
        mainHeightByIndex,
        preMainHeightByIndex,
    )
}

/*
 * Scrolls a transcript list so that a chosen segment, and the playhead position inside it, lands
 * in view. The one function maps a segment index to a list anchor and scrolls to it. It then waits
 * for that segment's measured height to show up in a shared snapshot map, and scrolls again with a
 * computed pixel offset. An atomic flag shared with the caller marks the scroll as programmatic
 * for its whole run.
 */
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
            segmentIndex,
            playheadFractionForSegment(playheadSec, seg),
            rowHeightPx,
            segmentHeightByIndex,
            heightPxByBaseSegmentIndex)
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

/*
 * Helpers for the record transcript tab that move the lazy transcript list so the active segment's
 * anchor row sits at an offset derived from the playback position, check whether the active line
 * already sits at the viewport centre, and build the modifier for tappable labels. The scroll
 * helper raises an atomic flag around the scroll, so state readers can tell programmatic scrolling
 * apart from user scrolling. The alignment check and the scroll share the same inputs: items,
 * segment index, viewport width and the per-segment speaker maps.
 */
/**
 * Scrolls the anchor row of the active segment to its computed offset, animated or instantly.
 * Does nothing when the active segment has no anchor row. The programmatic-scroll flag is set
 * while scrolling and cleared afterwards, also when the scroll fails or is cancelled.
 */
internal suspend fun scrollToActivePlayhead(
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
 * Makes a transcript label or line tappable for editing while editing is on and allowed: the tap
 * fills the edit fields for [targetText] and opens the matching dialog. Otherwise the label only
 * fills the width.
 */
@Composable
internal fun editClickModifier(
    context: Context,
    recordId: Long,
    isEditing: Boolean,
    transcriptEditingEnabled: Boolean,
    emptyRecordState: Boolean,
    onIsEditContractorChange: (Boolean) -> Unit,
    onEditedTextChange: (String) -> Unit,
    onEditingOriginalTextChange: (String) -> Unit,
    onEditingSegmentIndexChange: (Int) -> Unit,
    onEditingSpeakerIdChange: (String) -> Unit,
    onEditingLineIndexChange: (Int) -> Unit,
    onEditingParentTextChange: (String) -> Unit,
    onTranscriptEditClick: ((String, Int) -> Unit)?,
    onEditStateChange: (EditDialogState) -> Unit,
    targetText: String,
    editableSpeakerLabel: Boolean,
    editSegmentIndex: Int? = null,
    editSpeakerId: String? = null,
    editLineIndex: Int? = null,
    parentText: String? = null,
): Modifier = if (isEditing && transcriptEditingEnabled) {
    with(UiUtil) {
        Modifier
            .fillMaxWidth()
            .background(backgroundPrimary, RoundedCornerShape(8.dp))
            .noRippleClick {
                openTranscriptEdit(
                    emptyRecordState,
                    context,
                    onIsEditContractorChange,
                    editableSpeakerLabel,
                    onEditedTextChange,
                    targetText,
                    onEditingOriginalTextChange,
                    onEditingSegmentIndexChange,
                    editSegmentIndex,
                    onEditingParentTextChange,
                    parentText.orEmpty(),
                    onEditingLineIndexChange,
                    editLineIndex,
                    onEditingSpeakerIdChange,
                    editSpeakerId,
                    recordId,
                    onTranscriptEditClick,
                    onEditStateChange,
                )
            }
    }
} else {
    Modifier.fillMaxWidth()
}

/** The transcript list: labels and bodies of [listItems], selectable as one text. */
@Composable
private fun TranscriptBodyContent(
    selectionActive: Boolean,
    listState: LazyListState,
    contentPadding: PaddingValues,
    listItems: List<TranscriptListItem>,
    bodyTwoLineHeight: Dp,
    speakerLabelHeightByIndex: SnapshotStateMap<Int, Int>,
    isEditing: Boolean,
    transcriptEditingEnabled: Boolean,
    emptyRecordState: Boolean,
    context: Context,
    onIsEditContractorChange: (Boolean) -> Unit,
    onEditedTextChange: (String) -> Unit,
    onEditingOriginalTextChange: (String) -> Unit,
    onEditingSegmentIndexChange: (Int) -> Unit,
    onEditingSpeakerIdChange: (String) -> Unit,
    onEditingLineIndexChange: (Int) -> Unit,
    onEditingParentTextChange: (String) -> Unit,
    recordId: Long,
    onTranscriptEditClick: ((String, Int) -> Unit)?,
    onEditStateChange: (EditDialogState) -> Unit,
    speakerColorIndexMap: Map<String, Int>,
    segmentHeightByIndex: SnapshotStateMap<Int, Int>,
    segmentOffsetSpans: Map<Int, List<Pair<Int, Int>>>,
    selectedHighlight: RecordDetailSearchSelection?,
    activeSegmentIndex: Int,
    currentPlaySec: Double,
    speakerBlocksOffsetSpans: Map<Int, List<Pair<Int, Int>>>,
    bottomChromeSpacerHeight: Dp,
) {
    TranscriptSelectionContent(
        lazyListState = listState,
        listItems = listItems,
        speakerGapHeight = bodyTwoLineHeight,
        speakerLabelHeightByIndex = speakerLabelHeightByIndex,
        isEditing = isEditing,
        transcriptEditingEnabled = transcriptEditingEnabled,
        emptyRecordState = emptyRecordState,
        context = context,
        onIsEditContractorChange = onIsEditContractorChange,
        onEditedTextChange = onEditedTextChange,
        onEditingOriginalTextChange = onEditingOriginalTextChange,
        onEditingSegmentIndexChange = onEditingSegmentIndexChange,
        onEditingSpeakerIdChange = onEditingSpeakerIdChange,
        onEditingLineIndexChange = onEditingLineIndexChange,
        onEditingParentTextChange = onEditingParentTextChange,
        recordId = recordId,
        onTranscriptEditClick = onTranscriptEditClick,
        onEditStateChange = onEditStateChange,
        speakerColorIndexMap = speakerColorIndexMap,
        segmentHeightByIndex = segmentHeightByIndex,
        segmentUnderlineByIndex = segmentOffsetSpans,
        selectedHighlight = selectedHighlight,
        activeSegmentIndex = activeSegmentIndex,
        currentPlaySec = currentPlaySec,
        blockUnderlineByIndex = speakerBlocksOffsetSpans,
    ).invoke(selectionActive)
}

/** Text of the capsule that brings the transcript back to the playing line. */
@Composable
private fun GoToPlaybackCapsuleContent() {
    val context = LocalContext.current
    Row(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        with(remember(context) { BackToPlayLabel(context) }) { Label() }
    }
}

// Fills the edit state for a transcript line and opens the matching dialog.
private fun openTranscriptEdit(
    hasNoAudio: Boolean,
    context: Context,
    onSpeakerEditChange: (Boolean) -> Unit,
    isSpeakerEdit: Boolean,
    onEditTextChange: (String) -> Unit,
    text: String,
    onOriginalTextChange: (String) -> Unit,
    onSegmentIndexChange: (Int) -> Unit,
    segmentIndex: Int?,
    onSegmentKeyChange: (String) -> Unit,
    segmentKey: String,
    onPersonIndexChange: (Int) -> Unit,
    personIndex: Int?,
    onPersonIdChange: (String) -> Unit,
    personId: String?,
    recordId: Long,
    onEditStart: ((String, Int) -> Unit)?,
    onDialogStateChange: (EditDialogState) -> Unit
) {
    // When there is no audio, a toast is shown and the method returns, so no edit field, log
    // entry, edit-start callback or dialog change happens.
    if (hasNoAudio) {
        ToastUtils.showCenterShort(context, R.string.app_empty_audio)
        return
    }
    // The fields are written before the dialog state at the end, so whatever shows the dialog
    // reads this line's values. A null segment or person index is stored as -1.
    onSpeakerEditChange(isSpeakerEdit)
    // For a speaker edit, only the editable text goes through sanitizeSpeakerInput. The original
    // text on the next line stays raw, so the two values can differ.
    onEditTextChange(if (isSpeakerEdit) sanitizeSpeakerInput(text) else text)
    onOriginalTextChange(text)
    onSegmentIndexChange(segmentIndex ?: -1)
    onSegmentKeyChange(segmentKey)
    onPersonIndexChange(personIndex ?: -1)
    onPersonIdChange(personId ?: "")
    // The log uses the same -1 fallback for a null segment index as the callbacks, so logged and
    // stored indices match.
    Timber.tag("RecordDetail").i(
        "%s",
        "\u5f00\u59cb\u7f16\u8f91\u5185\u5bb9: recordId=$recordId segmentIndex=${segmentIndex ?: -1} speakerEdit=$isSpeakerEdit"
    )
    // The label matches the dialog chosen next: "speaker" goes with EditDialogState.Name, and
    // "content" goes with EditDialogState.EditContent.
    onEditStart?.invoke(if (isSpeakerEdit) "speaker" else "content", segmentIndex ?: -1)
    onDialogStateChange(if (isSpeakerEdit) EditDialogState.Name else EditDialogState.EditContent)
}
