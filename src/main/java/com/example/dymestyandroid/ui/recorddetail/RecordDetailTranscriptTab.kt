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

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineMapper
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineSpan
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.TextSelectionScrollGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max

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
            TranscriptTabDerived.compute(
                text = text,
                segments = transcribeSegments,
                isWaitLoadSegments = isWaitLoadSegments,
                showGeneratePrompt = showGeneratePrompt
            )
        }
        derived.value = d
        withContext(Dispatchers.IO) {
            d.sync(recordId = recordId, text = text)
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
                fullText = text,
                blocks = blocks.map { it.content },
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
                items = listItems,
                sortedSegments = sortedSegments,
                programmaticScrollInProgressRef = programmaticScrollInProgressRef,
                listState = listState,
                onIsContentScrollDetachedByUserChange = onIsContentScrollDetachedByUserChange,
                segmentHeightByIndex = segmentHeightByIndex,
                positionSec = currentPlaySec,
                contentViewportHeightPx = contentViewportHeightPx,
                speakerLabelHeightByIndex = speakerLabelHeightByIndex,
                targetSegmentIndex = target,
                alignFirstBlockTopToRecordOrigin = true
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
            // While the user is dragging, the loop skips work and simply waits for the next frame.
            if (listState.isScrollInProgress && !programmaticScrollInProgressRef.get()) continue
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
            val segmentHeight = segmentHeightByIndex[segmentIndex]
            val speakerLabelHeight = speakerLabelHeightByIndex[segmentIndex]?.toFloat() ?: 0f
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
                items = listItems,
                activeSegmentIndex = activeSegmentIndexPlayhead,
                listState = listState,
                contentViewportHeightPx = contentViewportHeightPx,
                sortedSegments = sortedSegments,
                positionSec = currentPlaySec,
                segmentHeightByIndex = segmentHeightByIndex,
                speakerLabelHeightByIndex = speakerLabelHeightByIndex
            )
        ) {
            onIsContentScrollDetachedByUserChange(false)
            return@LaunchedEffect
        }
        scrollToActivePlayhead(
            items = listItems,
            activeParagraphIndex = activeSegmentIndexPlayhead,
            programmaticScrollInProgressRef = programmaticScrollInProgressRef,
            listState = listState,
            onIsContentScrollDetachedByUserChange = onIsContentScrollDetachedByUserChange,
            sortedSegments = sortedSegments,
            positionSec = currentPlaySec,
            contentViewportHeightPx = contentViewportHeightPx,
            segmentHeightByIndex = segmentHeightByIndex,
            speakerLabelHeightByIndex = speakerLabelHeightByIndex,
            alignWithPlayheadColumn = true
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
                                items = listItems,
                                activeParagraphIndex = activeSegmentIndexPlayhead,
                                programmaticScrollInProgressRef = programmaticScrollInProgressRef,
                                listState = listState,
                                onIsContentScrollDetachedByUserChange = onIsContentScrollDetachedByUserChange,
                                sortedSegments = sortedSegments,
                                positionSec = currentPlaySec,
                                contentViewportHeightPx = contentViewportHeightPx,
                                segmentHeightByIndex = segmentHeightByIndex,
                                speakerLabelHeightByIndex = speakerLabelHeightByIndex,
                                alignWithPlayheadColumn = true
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
