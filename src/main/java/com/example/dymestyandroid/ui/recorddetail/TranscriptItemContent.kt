/*
 * Renders one row of a record's transcript list, choosing by the kind of list item: a loading
 * text, a speaker label, a segment body, a block speaker label or a block body. Segment bodies
 * have two modes: while editing is active and enabled, the text is split into lines and each line
 * becomes its own tap target; otherwise the formatted text is coloured by playback progress,
 * search focus and correction underlines. Speaker labels and segment bodies report their laid-out
 * size through listeners that write into shared snapshot maps keyed by index. All edit taps go
 * through editClickModifier with the same set of callbacks, so the host must keep those callbacks
 * and the two item lists in step with the list's indices.
 */
package com.example.dymestyandroid.ui.recorddetail

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.formatTranscriptTextForDisplay
import com.example.dymestyandroid.ui.buildSegmentLyricProgressText
import com.example.dymestyandroid.ui.segmentSpeakerTag
import com.example.dymestyandroid.ui.speakerColor
import com.example.dymestyandroid.ui.speakerColorIndexFor
import com.example.dymestyandroid.ui.splitTranscriptLines
import com.example.dymestyandroid.ui.withUnderlineRanges
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineMapper
import com.example.dymestyandroid.ui.theme.AppDimens
import com.example.dymestyandroid.ui.theme.progressTextColor
import com.example.dymestyandroid.ui.theme.textSecondary
import com.example.dymestyandroid.ui.theme.unProgressTextColor
import com.example.dymestyandroid.ui.EditDialogState

/**
 * Implements the lazy-list item content type LazyItemScope.(Int) -> Unit, so one instance can be
 * passed as the item lambda and is called once per visible index. The item itself comes from
 * items, while neighbours are looked up in listItems, so both lists must share the same indexing
 * for the gap and prefix checks to see the right neighbours.
 */
internal class TranscriptItemContent(
    private val items: List<TranscriptListItem>,
    private val listItems: List<TranscriptListItem>,
    private val speakerGapHeight: Dp,
    private val segmentHeightByIndex: SnapshotStateMap<Int, Int>,
    private val isEditing: Boolean,
    private val transcriptEditingEnabled: Boolean,
    private val segmentUnderlineByIndex: Map<Int, List<Pair<Int, Int>>>,
    private val selectedHighlight: RecordDetailSearchSelection?,
    private val activeSegmentIndex: Int,
    private val currentPlaySec: Double,
    private val blockUnderlineByIndex: Map<Int, List<Pair<Int, Int>>>,
    private val speakerLabelHeightByIndex: SnapshotStateMap<Int, Int>,
    private val emptyRecordState: Boolean,
    private val context: Context,
    private val onIsEditContractorChange: (Boolean) -> Unit,
    private val onEditedTextChange: (String) -> Unit,
    private val onEditingOriginalTextChange: (String) -> Unit,
    private val onEditingSegmentIndexChange: (Int) -> Unit,
    private val onEditingSpeakerIdChange: (String) -> Unit,
    private val onEditingLineIndexChange: (Int) -> Unit,
    private val onEditingParentTextChange: (String) -> Unit,
    private val recordId: Long,
    private val onTranscriptEditClick: ((String, Int) -> Unit)?,
    private val onEditStateChange: (EditDialogState) -> Unit,
    private val speakerColorIndexMap: Map<String, Int>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // Throws if index is outside items; neighbour lookups below use getOrNull and so
            // tolerate the first and last rows.
            val item = items[index]
            // On the last row nextItem is null, so the check below is false and that row keeps its
            // trailing gap.
            val nextItem = listItems.getOrNull(index + 1)
            // A following speaker label brings its own gap, so body items skip the trailing one.
            val showLeadingGapForUpcomingLabel = nextItem is TranscriptListItem.SpeakerLabel ||
                nextItem is TranscriptListItem.BlockSpeakerLabel
            when (item) {
                // The loading row has no spacing or size listener, so it never affects the stored
                // heights.
                TranscriptListItem.Loading -> Text(
                    stringResource(R.string.common_loading),
                    color = textSecondary
                )
                is TranscriptListItem.SpeakerLabel -> {
                    // The leading gap sits outside the measured Column below, so the height
                    // reported for this label covers only the tag and its 4dp spacer, not this
                    // gap.
                    if (item.showLeadingSpeakerGap) {
                        Spacer(modifier = Modifier.height(speakerGapHeight))
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top
                    ) {
                        // weight(1f) makes the label column take the row's remaining width, so a
                        // long tag wraps rather than pushing the row wider.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .onGloballyPositioned(
                                    remember(speakerLabelHeightByIndex, item) {
                                        // Remembered on the map and the item, so recompositions
                                        // with the same item reuse one listener instance instead
                                        // of giving onGloballyPositioned a new lambda each time.
                                        SpeakerLabelHeightListener(speakerLabelHeightByIndex, item)
                                    }
                                )
                        ) {
                            // Tapping the label opens an edit of the tag itself, identified by
                            // segment index and speaker id so the change can be applied to that
                            // speaker.
                            Box(
                                modifier = editClickModifier(
                                    context = context,
                                    recordId = recordId,
                                    isEditing = isEditing,
                                    transcriptEditingEnabled = transcriptEditingEnabled,
                                    emptyRecordState = emptyRecordState,
                                    onIsEditContractorChange = onIsEditContractorChange,
                                    onEditedTextChange = onEditedTextChange,
                                    onEditingOriginalTextChange = onEditingOriginalTextChange,
                                    onEditingSegmentIndexChange = onEditingSegmentIndexChange,
                                    onEditingSpeakerIdChange = onEditingSpeakerIdChange,
                                    onEditingLineIndexChange = onEditingLineIndexChange,
                                    onEditingParentTextChange = onEditingParentTextChange,
                                    onTranscriptEditClick = onTranscriptEditClick,
                                    targetText = item.tag,
                                    editableSpeakerLabel = true,
                                    onEditStateChange = onEditStateChange,
                                    editSegmentIndex = item.segmentIndex,
                                    editSpeakerId = item.speakerId
                                )
                            ) {
                                // The colour comes from the speaker id looked up in
                                // speakerColorIndexMap, so every label for the same speaker gets
                                // the same colour.
                                Text(
                                    item.tag + ":",
                                    color = speakerColor(
                                        speakerColorIndexFor(
                                            item.speakerId,
                                            speakerColorIndexMap
                                        )
                                    ),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            }
                            // Fixed 4dp spacing between label and body; it sits inside the
                            // measured Column and so counts toward the stored label height.
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                    }
                }
            is TranscriptListItem.SegmentBody -> {
                // One listener per segment item, remembered like the label listener, reports this
                // body's layout into segmentHeightByIndex; the same modifier is used in both
                // display modes so the height is recorded either way.
                val segmentOnGlobal = remember(segmentHeightByIndex, item) {
                    SegmentHeightListener(segmentHeightByIndex, item)
                }
                val segmentBodyModifier = Modifier.onGloballyPositioned(segmentOnGlobal)
                // A null tag means the segment has no speaker to show, which suppresses the inline
                // prefix below.
                val speakerTag = segmentSpeakerTag(item.segment.speakerId)
                val prevItem = listItems.getOrNull(index - 1)
                // In edit mode a segment not directly under its own SpeakerLabel row shows the tag
                // inline, so the speaker stays editable; e.g. a body at index 4 with a
                // SpeakerLabel at index 3 gets no prefix, but one following another body does.
                val shouldRenderSpeakerPrefix = isEditing &&
                    transcriptEditingEnabled &&
                    speakerTag != null &&
                    prevItem !is TranscriptListItem.SpeakerLabel

                // Edit mode needs both flags; with isEditing true but editing disabled, the
                // read-only styled text below is shown instead.
                if (isEditing && transcriptEditingEnabled) {
                    // Split again only when the segment text changes, not on each recomposition.
                    val lines = remember(item.segment.text) { splitTranscriptLines(item.segment.text) }
                    Column(modifier = segmentBodyModifier) {
                        // The repeated null check lets the compiler smart-cast speakerTag to
                        // String, which it cannot do through the Boolean above.
                        if (shouldRenderSpeakerPrefix && speakerTag != null) {
                            Box(
                                modifier = editClickModifier(
                                    context = context,
                                    recordId = recordId,
                                    isEditing = isEditing,
                                    transcriptEditingEnabled = transcriptEditingEnabled,
                                    emptyRecordState = emptyRecordState,
                                    onIsEditContractorChange = onIsEditContractorChange,
                                    onEditedTextChange = onEditedTextChange,
                                    onEditingOriginalTextChange = onEditingOriginalTextChange,
                                    onEditingSegmentIndexChange = onEditingSegmentIndexChange,
                                    onEditingSpeakerIdChange = onEditingSpeakerIdChange,
                                    onEditingLineIndexChange = onEditingLineIndexChange,
                                    onEditingParentTextChange = onEditingParentTextChange,
                                    onTranscriptEditClick = onTranscriptEditClick,
                                    targetText = speakerTag,
                                    editableSpeakerLabel = true,
                                    onEditStateChange = onEditStateChange,
                                    editSegmentIndex = item.segmentIndex,
                                    editSpeakerId = item.segment.speakerId
                                )
                            ) {
                                Text(
                                    "$speakerTag:",
                                    color = speakerColor(
                                        speakerColorIndexFor(
                                            item.segment.speakerId,
                                            speakerColorIndexMap
                                        )
                                    ),
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Normal
                                )
                            }
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                        // Each line is its own tap target carrying its line index and the full
                        // segment text, so an edit to one line can be placed back into the whole
                        // segment.
                        lines.forEachIndexed { lineIndex, line ->
                            Box(
                                modifier = editClickModifier(
                                    context = context,
                                    recordId = recordId,
                                    isEditing = isEditing,
                                    transcriptEditingEnabled = transcriptEditingEnabled,
                                    emptyRecordState = emptyRecordState,
                                    onIsEditContractorChange = onIsEditContractorChange,
                                    onEditedTextChange = onEditedTextChange,
                                    onEditingOriginalTextChange = onEditingOriginalTextChange,
                                    onEditingSegmentIndexChange = onEditingSegmentIndexChange,
                                    onEditingSpeakerIdChange = onEditingSpeakerIdChange,
                                    onEditingLineIndexChange = onEditingLineIndexChange,
                                    onEditingParentTextChange = onEditingParentTextChange,
                                    onTranscriptEditClick = onTranscriptEditClick,
                                    targetText = line,
                                    editableSpeakerLabel = false,
                                    onEditStateChange = onEditStateChange,
                                    editSegmentIndex = item.segmentIndex,
                                    editSpeakerId = item.segment.speakerId,
                                    editLineIndex = lineIndex,
                                    parentText = item.segment.text
                                )
                            ) {
                                // Lines in edit mode are plain text: no playback colouring, search
                                // focus or underlines are applied.
                                Text(
                                    line,
                                    fontSize = TranscriptBodyFontSize,
                                    lineHeight = TranscriptBodyLineHeight
                                )
                            }
                        }
                    }
                } else {
                    // The display text may differ from the raw text, which is why the underline
                    // ranges below must be remapped rather than used directly.
                    val formatted = remember(item.segment.text) {
                        formatTranscriptTextForDisplay(item.segment.text)
                    }
                    // Keyed on the underline map as well as the texts, so a new map or changed
                    // text triggers a fresh mapping.
                    val correctedRanges = remember(
                        item.segmentIndex,
                        item.segment.text,
                        formatted,
                        segmentUnderlineByIndex
                    ) {
                        // Stored ranges are code-point ranges over the raw segment text; a missing
                        // entry means no underlines and skips the mapping entirely.
                        val rawRanges = segmentUnderlineByIndex[item.segmentIndex].orEmpty()
                        if (rawRanges.isEmpty()) {
                            emptyList()
                        } else {
                            // Converts raw code-point ranges into UTF-16 offsets in the formatted
                            // display text, which is the index space the annotated string uses;
                            // e.g. an emoji counts as one code point but two UTF-16 units.
                            CorrectionUnderlineMapper.mapRawCodePointRangesToDisplayUtf16(
                                rawText = item.segment.text,
                                displayText = formatted,
                                ranges = rawRanges
                            )
                        }
                    }
                    // Null when the current search selection does not fall in this segment.
                    val focus = highlightRangeForSegment(selectedHighlight, item.segmentIndex)
                    // With activeSegmentIndex 5, segment 5 is active, segments 0 to 4 are past and
                    // 6 onward are neither; a negative active index makes every segment not past.
                    val isActive = item.segmentIndex == activeSegmentIndex
                    val isPast = item.segmentIndex < activeSegmentIndex
                    // The playback time is part of the key only for the active segment; other
                    // segments pass 0.0, so they do not rebuild their text on every playback tick.
                    val currentText = remember(
                        formatted,
                        isActive,
                        isPast,
                        if (isActive) currentPlaySec else 0.0,
                        item.segment.start,
                        item.segment.end,
                        focus,
                        correctedRanges
                    ) {
                        // Four cases, tried in order: active with search focus, active only, focus
                        // only, and neither.
                        if (isActive && focus != null) {
                            // Active and focused: the search range and live playback position are
                            // combined, with underlines passed through as well.
                            buildTextWithRangeAndPlaybackHighlight(
                                text = formatted,
                                highlightRange = focus,
                                currentSec = currentPlaySec,
                                startSec = item.segment.start,
                                endSec = item.segment.end,
                                underlineRanges = correctedRanges
                            )
                        } else if (isActive) {
                            // Active without focus: live progress text is built first, then the
                            // correction underlines are laid over it.
                            (buildSegmentLyricProgressText(
                                    text = formatted,
                                    currentSec = currentPlaySec,
                                    startSec = item.segment.start,
                                    endSec = item.segment.end
                                )).withUnderlineRanges(correctedRanges)
                        } else if (focus != null) {
                            // Focused but not active: the playback time passed is the segment's
                            // end for past segments and its start otherwise, so the result does
                            // not depend on the live position.
                            buildTextWithRangeAndPlaybackHighlight(
                                text = formatted,
                                highlightRange = focus,
                                currentSec = if (isPast) item.segment.end else item.segment.start,
                                startSec = item.segment.start,
                                endSec = item.segment.end,
                                underlineRanges = correctedRanges
                            )
                        } else {
                            // Neither active nor focused: the whole segment takes one colour, the
                            // progress colour if already passed and the unprogressed colour if
                            // still ahead.
                            val textColor = if (isPast) progressTextColor else unProgressTextColor
                            (buildAnnotatedString {
                                    withStyle(SpanStyle(color = textColor)) { append(formatted) }
                                }).withUnderlineRanges(correctedRanges)
                        }
                    }
                    // fillMaxWidth is applied before the height listener, so the reported size is
                    // that of the full-width box.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(segmentBodyModifier)
                    ) {
                        Text(
                            currentText,
                            fontSize = TranscriptBodyFontSize,
                            lineHeight = TranscriptBodyLineHeight
                        )
                    }
                }
                // Skipped when the next row is a label, because that label's own leading gap
                // supplies the spacing; this keeps two gaps from stacking.
                if (!showLeadingGapForUpcomingLabel) {
                    Spacer(Modifier.height(AppDimens.componentGap))
                }
            }
            is TranscriptListItem.BlockSpeakerLabel -> {
                // Same leading-gap rule as segment labels, but block labels have no size listener,
                // so nothing is stored for them.
                if (item.showLeadingSpeakerGap) {
                    Spacer(modifier = Modifier.height(speakerGapHeight))
                }
                // Block labels are edit targets identified only by their tag text; no segment
                // index or speaker id is passed.
                Box(
                    modifier = editClickModifier(
                        context = context,
                        recordId = recordId,
                        isEditing = isEditing,
                        transcriptEditingEnabled = transcriptEditingEnabled,
                        emptyRecordState = emptyRecordState,
                        onIsEditContractorChange = onIsEditContractorChange,
                        onEditedTextChange = onEditedTextChange,
                        onEditingOriginalTextChange = onEditingOriginalTextChange,
                        onEditingSegmentIndexChange = onEditingSegmentIndexChange,
                        onEditingSpeakerIdChange = onEditingSpeakerIdChange,
                        onEditingLineIndexChange = onEditingLineIndexChange,
                        onEditingParentTextChange = onEditingParentTextChange,
                        onTranscriptEditClick = onTranscriptEditClick,
                        onEditStateChange = onEditStateChange,
                        targetText = item.tag,
                        editableSpeakerLabel = true
                    )
                ) {
                    // The colour index is looked up by the tag itself rather than by a speaker id,
                    // since block labels carry only a tag.
                    Text(
                        item.tag + ":",
                        color = speakerColor(speakerColorIndexFor(item.tag, speakerColorIndexMap)),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Normal
                    )
                }
                // Same fixed 4dp spacing between label and body as for segment labels.
                Spacer(modifier = Modifier.height(4.dp))
            }
            is TranscriptListItem.BlockBody -> {
                // Same two-flag edit check as segment bodies; block bodies never show an inline
                // speaker prefix.
                if (isEditing && transcriptEditingEnabled) {
                    // Split again only when the block content changes.
                    val lines = remember(item.content) { splitTranscriptLines(item.content) }
                    // No size listener here, so block bodies never write into either height map.
                    Column {
                        // Each line carries its index and the full block content, but no segment
                        // index or speaker id, so edits are placed by line within the block.
                        lines.forEachIndexed { lineIndex, line ->
                            Box(
                                modifier = editClickModifier(
                                    context = context,
                                    recordId = recordId,
                                    isEditing = isEditing,
                                    transcriptEditingEnabled = transcriptEditingEnabled,
                                    emptyRecordState = emptyRecordState,
                                    onIsEditContractorChange = onIsEditContractorChange,
                                    onEditedTextChange = onEditedTextChange,
                                    onEditingOriginalTextChange = onEditingOriginalTextChange,
                                    onEditingSegmentIndexChange = onEditingSegmentIndexChange,
                                    onEditingSpeakerIdChange = onEditingSpeakerIdChange,
                                    onEditingLineIndexChange = onEditingLineIndexChange,
                                    onEditingParentTextChange = onEditingParentTextChange,
                                    onTranscriptEditClick = onTranscriptEditClick,
                                    targetText = line,
                                    editableSpeakerLabel = false,
                                    onEditStateChange = onEditStateChange,
                                    editLineIndex = lineIndex,
                                    parentText = item.content
                                )
                            ) {
                                // Block text is always black in edit mode, with no progress
                                // colouring.
                                Text(
                                    line,
                                    color = Color.Black,
                                    fontSize = TranscriptBodyFontSize,
                                    lineHeight = TranscriptBodyLineHeight
                                )
                            }
                        }
                    }
                } else {
                    // Same formatting as segment text, so block underlines also need remapping
                    // into display offsets.
                    val formatted = remember(item.content) {
                        formatTranscriptTextForDisplay(item.content)
                    }
                    // Keyed on the block index, content, formatted text and underline map, so
                    // changes to any of them rebuild the ranges.
                    val correctedRanges = remember(
                        item.blockIndex,
                        item.content,
                        formatted,
                        blockUnderlineByIndex
                    ) {
                        // Ranges are looked up by blockIndex, a separate index space from segment
                        // indices; a missing entry gives no underlines.
                        val ranges = blockUnderlineByIndex[item.blockIndex].orEmpty()
                        if (ranges.isEmpty()) emptyList()
                        else CorrectionUnderlineMapper.mapRawCodePointRangesToDisplayUtf16(
                            rawText = item.content,
                            displayText = formatted,
                            ranges = ranges
                        )
                    }
                    // Block bodies ignore playback and search focus; only the correction
                    // underlines vary their look.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            (buildAnnotatedString {
                                    // The whole block is one black span, with underline ranges
                                    // applied over it.
                                    withStyle(SpanStyle(color = Color.Black)) { append(formatted) }
                                }).withUnderlineRanges(correctedRanges),
                            fontSize = TranscriptBodyFontSize,
                            lineHeight = TranscriptBodyLineHeight
                        )
                    }
                }
                // Same rule as for segment bodies: the trailing gap is dropped when a label
                // follows, since the label brings its own.
                if (!showLeadingGapForUpcomingLabel) {
                    Spacer(Modifier.height(AppDimens.componentGap))
                }
            }
            }
    }
}
