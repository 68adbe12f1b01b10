/*
 * Defines the row types a transcript list is flattened into: a loading placeholder, speaker-label
 * and body rows tied to a segment index, and label and body rows tied to a block index.
 */
package com.example.dymestyandroid.ui.recorddetail

import com.example.dymestyandroid.api.Segment

/** Flattened list model for the transcript tab. */
sealed interface TranscriptListItem {
    /**
     * Loading fixes its key as a constant, while every other row takes its key from the
     * constructor.
     */
    val key: String

    data object Loading : TranscriptListItem {
        override val key: String = "loading"
    }

    data class SpeakerLabel(
        val tag: String,
        val segmentIndex: Int,
        val speakerId: String?,
        val showLeadingSpeakerGap: Boolean,
        override val key: String,
    ) : TranscriptListItem

    data class SegmentBody(
        val segment: Segment,
        val segmentIndex: Int,
        override val key: String,
    ) : TranscriptListItem

    data class BlockSpeakerLabel(
        val tag: String,
        val showLeadingSpeakerGap: Boolean,
        override val key: String,
    ) : TranscriptListItem

    data class BlockBody(
        val content: String,
        val blockIndex: Int,
        override val key: String,
    ) : TranscriptListItem
}
