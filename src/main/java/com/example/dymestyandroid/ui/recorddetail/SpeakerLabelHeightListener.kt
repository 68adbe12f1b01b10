/*
 * Stores a speaker label's laid-out height in pixels into a shared snapshot map, keyed by its
 * segment index.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates

internal class SpeakerLabelHeightListener(
    private val speakerLabelHeightByIndex: SnapshotStateMap<Int, Int>,
    private val item: TranscriptListItem
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coord: LayoutCoordinates) {
        // Only SpeakerLabel items are valid here; any other item type makes the cast throw.
        speakerLabelHeightByIndex[(item as TranscriptListItem.SpeakerLabel).segmentIndex] = coord.size.height
    }
}
