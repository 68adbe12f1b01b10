/*
 * Turns a transcript's raw text and its timed segments into the rows of a transcript list, and
 * logs the transcript in readable pieces. `computeTranscriptTabDerived` filters and sorts the
 * segments, parses speaker blocks from the normalized text, and builds the speaker colour map. It
 * then calls `buildTranscriptListItems` to get the rows. `lazyScrollAnchorIndexForActiveSegment`
 * maps an index into the sorted segments to a row position in those rows. Timed segments always
 * take priority over plain-text blocks, both for the rows and for logging.
 */
package com.example.dymestyandroid.ui.recorddetail

import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.ui.SpeakerBlock
import com.example.dymestyandroid.ui.buildSpeakerColorIndexMap
import com.example.dymestyandroid.ui.normalizeSpeakers
import com.example.dymestyandroid.ui.parseSpeakerBlocks
import com.example.dymestyandroid.ui.segmentSpeakerTag
import timber.log.Timber

private const val TRANSCRIPT_LOG_CHUNK_SIZE = 3000
internal val TranscriptBodyFontSize = 15.sp
/**
 * With the 15.sp body font, this gives a line height of 15 × 1.25 = 18.75.sp.
 */
internal val TranscriptBodyLineHeight = TranscriptBodyFontSize * 1.25f
private const val PLAYHEAD_FOLLOW_SEEK_SNAP_MS = 250f
private const val PLAYHEAD_FOLLOW_MIN_DELTA_PX = 1.5f
private const val PLAYHEAD_FOLLOW_SOFT_ALPHA = 0.22f
private const val PLAYHEAD_FOLLOW_MAX_SCROLL_PER_FRAME_PX = 40f
private const val PLAYHEAD_FOLLOW_ALIGN_THRESHOLD_PX = 24
private const val EXIT_EDIT_SUPPRESS_FOLLOW_MS = 400L
private const val SEARCH_SCROLL_HEIGHT_WAIT_MS = 300L

internal fun computeTranscriptTabDerived(
    text: String,
    transcribeSegments: List<Segment>,
    isWaitLoadSegments: Boolean,
    showGeneratePrompt: Boolean
): TranscriptTabDerived {
    // The blocks are parsed even when segments exist, because they are returned and become the
    // rows when no segment survives the filter below.
    val blocks = parseSpeakerBlocks(normalizeSpeakers(text))
    // Segments with blank text are dropped, and the rest are ordered by start time. Every later
    // segment index counts positions in this sorted list, not in the input.
    val sortedSegments = transcribeSegments
        .filter { it.text.isNotBlank() }
        .sortedBy { it.start }
    // Colours come from segment speaker ids whenever any segment remains, and otherwise from block
    // tags. Values are trimmed and blanks skipped in both cases.
    val speakerColorIndexMap = if (sortedSegments.isNotEmpty()) {
        buildSpeakerColorIndexMap(
            sortedSegments.mapNotNull { seg ->
                seg.speakerId?.trim()?.takeIf { it.isNotBlank() }
            }
        )
    } else {
        buildSpeakerColorIndexMap(
            blocks.mapNotNull { block -> block.speakerTag?.trim()?.takeIf { it.isNotBlank() } }
        )
    }
    val listItems = buildTranscriptListItems(
        sortedSegments,
        blocks,
        isWaitLoadSegments,
        showEmptyLoading = blocks.isEmpty() && sortedSegments.isEmpty() && !showGeneratePrompt,
        showSpeakerPerSegment = false
    )
    return TranscriptTabDerived(
        sortedSegments = sortedSegments,
        blocks = blocks,
        speakerColorIndexMap = speakerColorIndexMap,
        listItems = listItems
    )
}

private fun buildTranscriptListItems(
    sortedSegments: List<Segment>,
    blocks: List<SpeakerBlock>,
    isWaitLoadSegments: Boolean,
    showEmptyLoading: Boolean,
    showSpeakerPerSegment: Boolean
): List<TranscriptListItem> = when {
    // The branch order matters. Loading wins first, then segments win over blocks, so blocks
    // appear only when no usable segment exists.
    showEmptyLoading -> listOf(TranscriptListItem.Loading)
    // While segments are still awaited and none are present, loading shows even if text blocks
    // exist.
    isWaitLoadSegments && sortedSegments.isEmpty() -> listOf(TranscriptListItem.Loading)
    sortedSegments.isNotEmpty() -> buildList {
        var previousSpeakerTag: String? = null
        var emittedSpeakerLabelCount = 0
        sortedSegments.forEachIndexed { index, seg ->
            val speakerTag = segmentSpeakerTag(seg.speakerId)
            // A label is added only when the tag differs from the last labelled tag. For speakers
            // A, A, B this gives labels before segments 0 and 2 only.
            val shouldEmitSpeakerLabel = speakerTag != null &&
                (showSpeakerPerSegment || speakerTag != previousSpeakerTag)
            // Repeating the null check lets `speakerTag` be passed as a non-null tag.
            if (speakerTag != null && shouldEmitSpeakerLabel) {
                add(
                    TranscriptListItem.SpeakerLabel(
                        tag = speakerTag,
                        segmentIndex = index,
                        speakerId = seg.speakerId,
                        showLeadingSpeakerGap = emittedSpeakerLabelCount > 0,
                        key = "speaker-$index-$speakerTag"
                    )
                )
                emittedSpeakerLabelCount += 1
                previousSpeakerTag = speakerTag
            }
            add(
                TranscriptListItem.SegmentBody(
                    segment = seg,
                    segmentIndex = index,
                    key = "segment-$index"
                )
            )
        }
    }
    blocks.isNotEmpty() -> buildList {
        var emittedSpeakerLabelCount = 0
        blocks.forEachIndexed { index, block ->
            if (block.speakerTag != null) {
                add(
                    TranscriptListItem.BlockSpeakerLabel(
                        tag = block.speakerTag,
                        showLeadingSpeakerGap = emittedSpeakerLabelCount > 0,
                        key = "block-speaker-$index-${block.speakerTag}"
                    )
                )
                emittedSpeakerLabelCount += 1
            }
            add(
                TranscriptListItem.BlockBody(
                    content = block.content,
                    blockIndex = index,
                    key = "block-body-$index"
                )
            )
        }
    }
    else -> emptyList()
}

// Prefers the speaker label above the active segment, falling back to the segment body itself.
internal fun lazyScrollAnchorIndexForActiveSegment(
    items: List<TranscriptListItem>,
    activeSegmentIndex: Int
): Int? {
    // A negative index means no segment is active, so there is no anchor.
    if (activeSegmentIndex < 0) return null
    val speakerLabelIndex = items.indexOfFirst {
        it is TranscriptListItem.SpeakerLabel && it.segmentIndex == activeSegmentIndex
    }
    if (speakerLabelIndex >= 0) return speakerLabelIndex
    val segmentIndex = items.indexOfFirst {
        it is TranscriptListItem.SegmentBody && it.segmentIndex == activeSegmentIndex
    }
    // Returns null when neither a label nor a body exists for that segment.
    return segmentIndex.takeIf { it >= 0 }
}

internal fun logTranscriptText(recordId: Long, text: String, segments: List<Segment>) {
    // When segments exist, only they are logged, one line each, and the text is never logged.
    if (segments.isNotEmpty()) {
        Timber.tag("RecordDetail").i("%s", "转录文本 recordId=$recordId source=segments count=${segments.size}")
        segments.forEachIndexed { index, segment ->
            Timber.tag("RecordDetail").i(
                "%s",
                "转录文本[$index] start=${segment.start} end=${segment.end} speaker=${segment.speakerId.orEmpty()} text=${segment.text}"
            )
        }
        return
    }
    if (text.isBlank()) {
        Timber.tag("RecordDetail").i("转录文本 recordId=$recordId source=text empty")
        return
    }
    Timber.tag("RecordDetail").i("%s", "转录文本 recordId=$recordId source=text len=${text.length}")
    var offset = 0
    var part = 0
    // The text is logged in slices of at most 3000 characters. For example, 7000 characters gives
    // parts 0, 1 and 2, of 3000, 3000 and 1000 characters.
    while (offset < text.length) {
        val end = (offset + TRANSCRIPT_LOG_CHUNK_SIZE).coerceAtMost(text.length)
        Timber.tag("RecordDetail").i("转录文本 part=$part: ${text.substring(offset, end)}")
        offset = end
        part++
    }
}
