/*
 * Stores a segment body's laid-out height in pixels into a shared snapshot map, keyed by its
 * segment index.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates

internal class SegmentHeightListener(
    private val segmentHeightByIndex: SnapshotStateMap<Int, Int>,
    private val item: TranscriptListItem
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coord: LayoutCoordinates) {
        // Only SegmentBody items are valid here; any other item type makes the cast throw.
        segmentHeightByIndex[(item as TranscriptListItem.SegmentBody).segmentIndex] = coord.size.height
    }
}
