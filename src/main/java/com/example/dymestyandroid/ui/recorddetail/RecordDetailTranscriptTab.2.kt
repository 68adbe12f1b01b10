/*
 * Maps a playback time onto pixel positions in the transcript list, so the playhead can be kept at
 * mid-screen. A segment's progress fraction is turned into a y offset inside its list item from
 * per-index height maps. That offset then becomes either a centring scroll target or, when the
 * anchor item is visible, a position within the viewport. Every helper returns null or 0 while a
 * needed height is absent or not positive.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.dymestyandroid.api.Segment

/**
 * Thin wrappers that read or write the value of a Compose state holder.
 */
private fun readDerivedHop2a(state: MutableState<TranscriptTabDerived>): TranscriptTabDerived = state.value
private fun readFlagFristHop2a(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagFristHop2a(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagSecondHop2a(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagSecondHop2a(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIntStateHop2a(state: androidx.compose.runtime.MutableIntState): Int = state.intValue
private fun playheadFractionForSegmentHop2a(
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
private fun playheadOffsetInAnchorPxHop2a(
    anchorIndex: Int,
    segments: List<Segment>,
    playheadSeconds: Double,
    mainHeightByIndex: SnapshotStateMap<Int, Int>,
    preMainHeightByIndex: SnapshotStateMap<Int, Int>,
): Int? {
    if (anchorIndex < 0) return null
    val segment = segments.getOrNull(anchorIndex) ?: return null
    val fraction = playheadFractionForSegmentHop2a(playheadSeconds, segment)
    return offsetInAnchorPxHop2a(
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
private fun offsetInAnchorPxHop2a(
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
private fun computeScrollOffsetForSegmentHop2a(
    anchorIndex: Int,
    fraction: Double,
    viewportHeightPx: MutableIntState,
    mainHeightByIndex: SnapshotStateMap<Int, Int>,
    preMainHeightByIndex: SnapshotStateMap<Int, Int>,
): Int {
    // Unlike the offset helpers, this falls back to 0 rather than null, so callers always get a
    // scroll value.
    if (anchorIndex < 0) return 0
    val viewport = readIntStateHop2a(viewportHeightPx)
    if (viewport <= 0) return 0
    val inAnchor = offsetInAnchorPxHop2a(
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
private fun playheadOffsetInViewportPxHop2a(
    items: List<TranscriptListItem>,
    activeSegmentIndex: Int,
    listState: LazyListState,
    viewportHeightPx: MutableIntState,
    segments: List<Segment>,
    playheadSeconds: Double,
    mainHeightByIndex: SnapshotStateMap<Int, Int>,
    preMainHeightByIndex: SnapshotStateMap<Int, Int>,
): Int? {
    if (readIntStateHop2a(viewportHeightPx) <= 0) return null
    // The anchor is matched by lazy item index among visible items, while the heights are read by
    // activeSegmentIndex.
    val anchorIdx = lazyScrollAnchorIndexForActiveSegment(items, activeSegmentIndex) ?: return null
    val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == anchorIdx } ?: return null
    val inAnchor = playheadOffsetInAnchorPxHop2a(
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

private fun computeScrollOffsetForActiveSegmentHop2a(
    activeIndex: Int,
    segments: List<Segment>,
    playheadSeconds: Double,
    viewportHeightPx: MutableIntState,
    mainHeightByIndex: SnapshotStateMap<Int, Int>,
    preMainHeightByIndex: SnapshotStateMap<Int, Int>,
): Int {
    if (activeIndex < 0) return 0
    val seg = segments.getOrNull(activeIndex) ?: return 0
    val fraction = playheadFractionForSegmentHop2a(playheadSeconds, seg)
    return computeScrollOffsetForSegmentHop2a(
        activeIndex,
        fraction,
        viewportHeightPx,
        mainHeightByIndex,
        preMainHeightByIndex,
    )
}
