/*
 * Renders one row of the record-detail transcript list, choosing its content from the
 * TranscriptListItem variant at items[index]: a loading text, a speaker label, a block body or a
 * segment body. Edit mode needs both isEditing and transcriptEditingEnabled. In edit mode, body
 * text is split into lines, and each label and line is wrapped in editClickModifier with the tag
 * or line plus its segment, speaker, line index and parent text. Outside edit mode, bodies show
 * formatted text with correction underlines mapped into display offsets, and segment bodies are
 * also coloured by playback position relative to activeSegmentIndex, with any selected search hit
 * overlaid. Measured heights of speaker labels and segment bodies are written into the shared
 * snapshot maps speakerLabelHeightByIndex and segmentHeightByIndex, keyed by segmentIndex, on each
 * layout pass. Neighbours are read from listItems rather than items to decide trailing spacing and
 * whether a segment draws its own inline label.
 */
package com.example.dymestyandroid.ui.recorddetail

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineMapper
import com.example.dymestyandroid.ui.buildSegmentLyricProgressText
import com.example.dymestyandroid.ui.formatTranscriptTextForDisplay
import com.example.dymestyandroid.ui.segmentSpeakerTag
import com.example.dymestyandroid.ui.speakerColor
import com.example.dymestyandroid.ui.speakerColorIndexFor
import com.example.dymestyandroid.ui.splitTranscriptLines
import com.example.dymestyandroid.ui.theme.ProgressTextColor
import com.example.dymestyandroid.ui.theme.TextSecondary
import com.example.dymestyandroid.ui.theme.UnProgressTextColor
import com.example.dymestyandroid.ui.withUnderlineRanges

// 原始转写列表项渲染：根据 TranscriptListItem 类型输出说话人标签、段落正文或加载态，并在编辑模式下接管点击进入段落编辑。
@Composable
internal fun RecordDetailTranscriptTabItemContent(
    items: List<TranscriptListItem>,
    listItems: List<TranscriptListItem>,
    speakerGapHeight: Dp,
    segmentHeightByIndex: SnapshotStateMap<Int, Int>,
    isEditing: Boolean,
    transcriptEditingEnabled: Boolean,
    segmentUnderlineByIndex: Map<Int, List<CodePointRange>>,
    selectedHighlight: RecordDetailSearchSelection?,
    activeSegmentIndex: Int,
    currentPlaySec: Double,
    blockUnderlineByIndex: Map<Int, List<CodePointRange>>,
    speakerLabelHeightByIndex: SnapshotStateMap<Int, Int>,
    emptyRecordState: Boolean,
    context: Context,
    onIsEditContractorChange: (Boolean) -> Unit,
    onEditedTextChange: (String) -> Unit,
    onEditingOriginalTextChange: (String) -> Unit,
    onEditingSegmentIndexChange: (Int) -> Unit,
    onEditingSpeakerIdChange: (Int?) -> Unit,
    onEditingLineIndexChange: (Int?) -> Unit,
    onEditingParentTextChange: (String?) -> Unit,
    recordId: Long,
    onTranscriptEditClick: (Int?, String?) -> Unit,
    onEditStateChange: ((Boolean) -> Unit)?,
    speakerColorIndexMap: Map<String, Int>,
    index: Int
) {
    // The item comes from items, while the neighbour checks below read listItems at index plus or
    // minus one; an index outside items throws, whereas getOrNull on listItems yields null at
    // either end.
    val item = items[index]
    // 下一项是说话人标签时，正文后不再追加段间距。
    val nextItem = listItems.getOrNull(index + 1)
    // On the last row nextItem is null, so hasSpeakerNext is false and a body row still gets its
    // trailing 20dp spacer.
    val hasSpeakerNext =
        nextItem is TranscriptListItem.SpeakerLabel || nextItem is TranscriptListItem.BlockSpeakerLabel
    when (item) {
        // The loading placeholder has no edit handling, no height tracking and no trailing spacer.
        TranscriptListItem.Loading -> {
            Text(
                text = stringResource(R.string.common_loading),
                color = TextSecondary
            )
        }

        is TranscriptListItem.SpeakerLabel -> {
            // The leading gap sits outside the measured Column below, so it is not part of the
            // recorded label height.
            if (item.showLeadingSpeakerGap) {
                Spacer(modifier = Modifier.height(speakerGapHeight))
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                // The weighted Column fills the Row's width; its measured height includes the 4dp
                // spacer at its bottom and overwrites the map entry for item.segmentIndex on each
                // layout pass, so the latest measurement wins.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .onGloballyPositioned { coordinates ->
                            // 记录 speaker label 的高度。
                            speakerLabelHeightByIndex[item.segmentIndex] = coordinates.size.height
                        }
                ) {
                    // Tapping the tag passes isTag true together with the segment index and
                    // speaker id, along with the edit-state flags, the callbacks and recordId.
                    Box(
                        modifier = editClickModifier(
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
                            line = item.tag,
                            isTag = true,
                            segmentIndex = item.segmentIndex,
                            speakerId = item.speakerId
                        )
                    ) {
                        // Colour is resolved from the numeric speakerId through
                        // speakerColorIndexMap, the same lookup the inline edit-mode segment label
                        // uses, so both show the same palette entry.
                        Text(
                            text = "${item.tag}:",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = speakerColor(
                                speakerColorIndexFor(item.speakerId, speakerColorIndexMap)
                            )
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                }
            }
        }

        is TranscriptListItem.BlockSpeakerLabel -> {
            // Block labels mirror segment labels but are not measured and carry no segment index
            // or speaker id.
            if (item.showLeadingSpeakerGap) {
                Spacer(modifier = Modifier.height(speakerGapHeight))
            }
            // Only the tag string and isTag are given here, so segmentIndex, speakerId, lineIndex
            // and parentText take whatever defaults editClickModifier declares.
            Box(
                modifier = editClickModifier(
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
                    line = item.tag,
                    isTag = true
                )
            ) {
                // Block labels look up their colour by the tag text rather than by a speaker id.
                Text(
                    text = "${item.tag}:",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = speakerColor(
                        speakerColorIndexFor(item.tag, speakerColorIndexMap)
                    )
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
        }

        is TranscriptListItem.BlockBody -> {
            // If either flag is false, the block is shown read-only with formatted text and
            // underlines instead of clickable lines.
            if (isEditing && transcriptEditingEnabled) {
                // 编辑态按行输出，每行都带上点击进入编辑的 modifier。
                val lines = remember(item.content) {
                    // The split is remembered per content, so it is redone only when the block
                    // text changes, not on every recomposition.
                    splitTranscriptLines(item.content)
                }
                Column(modifier = Modifier) {
                    // Inside this loop, index is the line position and shadows the list index
                    // parameter; it is passed as lineIndex together with the whole block content
                    // as parentText.
                    lines.forEachIndexed { index, line ->
                        Box(
                            modifier = editClickModifier(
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
                                line = line,
                                isTag = false,
                                lineIndex = index,
                                parentText = item.content
                            )
                        ) {
                            // Edit-mode block lines are drawn in plain black, with no underlines
                            // or playback colouring.
                            Text(
                                text = line,
                                fontSize = TranscriptBodyFontSize,
                                lineHeight = TranscriptBodyLineHeight,
                                color = Color.Black
                            )
                        }
                    }
                }
            } else {
                // Underlines and the shown text both use this formatted string, not the raw
                // content.
                val formattedDisplayText = remember(item.content) {
                    formatTranscriptTextForDisplay(item.content)
                }
                // The keys include the whole underline map, so any change to
                // blockUnderlineByIndex, judged by equality, recomputes this block's ranges even
                // if its own entry is unchanged.
                val rawDisplayUnderlineRanges = remember(
                    item.blockIndex,
                    item.content,
                    formattedDisplayText,
                    blockUnderlineByIndex
                ) {
                    val rawRanges = blockUnderlineByIndex[item.blockIndex] ?: emptyList()
                    // A missing or empty entry skips the mapper and yields no underlines.
                    if (rawRanges.isEmpty()) {
                        emptyList()
                    } else {
                        // 原始文本格式化后，下划线范围也要跟着折算到显示文本里。
                        CorrectionUnderlineMapper.mapRawCodePointRangesToDisplayUtf16(
                            rawText = item.content,
                            displayText = formattedDisplayText,
                            rawCodePointRanges = rawRanges
                        )
                    }
                }
                Box(modifier = Modifier.fillMaxWidth()) {
                    // The annotated string is rebuilt on each recomposition; it only wraps the
                    // text in a single black span before the underlines are layered on.
                    val styledText = buildAnnotatedString {
                        pushStyle(SpanStyle(color = Color.Black))
                        append(formattedDisplayText)
                        pop()
                    }
                    Text(
                        text = withUnderlineRanges(
                            text = styledText,
                            ranges = rawDisplayUnderlineRanges
                        ),
                        fontSize = TranscriptBodyFontSize,
                        lineHeight = TranscriptBodyLineHeight
                    )
                }
            }
            // Body rows end with a 20dp gap unless a speaker label follows, in which case spacing
            // is left to that label's own optional leading gap.
            if (!hasSpeakerNext) {
                Spacer(modifier = Modifier.height(20.dp))
            }
        }

        is TranscriptListItem.SegmentBody -> {
            // The same modifier is attached to the edit Column or to the display Box, so the
            // recorded height is that of whichever form is shown; in edit mode it includes an
            // inline speaker label.
            val positionModifier = Modifier.onGloballyPositioned { coordinates ->
                segmentHeightByIndex[item.segmentIndex] = coordinates.size.height
            }
            // speakerTag may be null, in which case no inline label is drawn in edit mode.
            val speakerTag = segmentSpeakerTag(item.segment.speakerId)
            // At index 0, getOrNull returns null, which is not a SpeakerLabel, so the first
            // segment shows its label; a preceding BlockSpeakerLabel does not suppress it either.
            val shouldShowSpeakerLabel =
                isEditing &&
                        transcriptEditingEnabled &&
                        speakerTag != null &&
                        listItems.getOrNull(index - 1) !is TranscriptListItem.SpeakerLabel
            if (isEditing && transcriptEditingEnabled) {
                // 编辑态逐行渲染，点击时带上所在段与行号，进入对应位置的编辑。
                val lines = remember(item.segment.text) {
                    // Lines are remembered per segment text, so the lineIndex values handed out
                    // stay the same while the text is unchanged.
                    splitTranscriptLines(item.segment.text)
                }
                Column(modifier = positionModifier) {
                    // speakerTag is checked again because the Boolean val does not let the
                    // compiler smart-cast it to non-null.
                    if (shouldShowSpeakerLabel && speakerTag != null) {
                        // The inline label receives the same segment and speaker arguments as a
                        // standalone SpeakerLabel row.
                        Box(
                            modifier = editClickModifier(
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
                                line = speakerTag,
                                isTag = true,
                                segmentIndex = item.segmentIndex,
                                speakerId = item.segment.speakerId
                            )
                        ) {
                            Text(
                                text = "$speakerTag:",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                // 编辑态 speaker 标签也要走完整 speaker 调色板色值。
                                color = speakerColor(
                                    speakerColorIndexFor(
                                        item.segment.speakerId,
                                        speakerColorIndexMap
                                    )
                                )
                            )
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                    }
                    // Each line's click carries the segment, the speaker, the line position and
                    // the full segment text as parentText.
                    lines.forEachIndexed { lineIndex, line ->
                        Box(
                            modifier = editClickModifier(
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
                                line = line,
                                isTag = false,
                                segmentIndex = item.segmentIndex,
                                speakerId = item.segment.speakerId,
                                lineIndex = lineIndex,
                                parentText = item.segment.text
                            )
                        ) {
                            // Unlike block lines, segment lines set no explicit colour and use the
                            // Text default.
                            Text(
                                text = line,
                                fontSize = TranscriptBodyFontSize,
                                lineHeight = TranscriptBodyLineHeight
                            )
                        }
                    }
                }
            } else {
                // Formatting runs again only when the segment text changes.
                val formattedDisplayText = remember(item.segment.text) {
                    formatTranscriptTextForDisplay(item.segment.text)
                }
                val rawDisplayUnderlineRanges = remember(
                    item.segmentIndex,
                    item.segment.text,
                    formattedDisplayText,
                    segmentUnderlineByIndex
                ) {
                    // Underlines are keyed by segmentIndex; an absent or empty entry gives an
                    // empty list without calling the mapper.
                    val rawRanges = segmentUnderlineByIndex[item.segmentIndex] ?: emptyList()
                    if (rawRanges.isEmpty()) {
                        emptyList()
                    } else {
                        // 把按原始文本算出的 range 映射到实际展示的格式化文本上。
                        CorrectionUnderlineMapper.mapRawCodePointRangesToDisplayUtf16(
                            rawText = item.segment.text,
                            displayText = formattedDisplayText,
                            rawCodePointRanges = rawRanges
                        )
                    }
                }
                // A non-null range routes this segment into the search-hit branches below; a null
                // range leaves only playback colouring.
                val highlightRange = highlightRangeForSegment(
                    selection = selectedHighlight,
                    segmentIndex = item.segmentIndex
                )
                // For example, with activeSegmentIndex 5, segment 5 is live, segments 0 to 4 are
                // passed and segments 6 onward are neither; an activeSegmentIndex below 0 makes no
                // segment live or passed, so all use the unplayed colour.
                val isLive = item.segmentIndex == activeSegmentIndex
                // Only the live segment keys its remembered text on currentPlaySec; other segments
                // key on a constant 0.0, so a tick from 12.3 to 12.4 seconds rebuilds only the
                // live segment's text, while a change in isLive or isPassed still invalidates the
                // others.
                val isPassed = item.segmentIndex < activeSegmentIndex

                // 当前播放段走字级卡拉 OK 进度；其他段有页内搜索命中时优先显示命中；
                // 其余按是否已播放选择整段颜色。
                val displayText = remember(
                    formattedDisplayText,
                    isLive,
                    isPassed,
                    if (isLive) currentPlaySec else 0.0,
                    item.segment.start,
                    item.segment.end,
                    highlightRange,
                    rawDisplayUnderlineRanges
                ) {
                    // Branch order matters: liveness is tested before the highlight, and the
                    // highlight before passed, so a live segment never reaches the plain-colour
                    // branches and a search hit takes precedence over the passed or unplayed
                    // colour.
                    when {
                        // 当前正在播的段：字级进度之上再叠加页内搜索命中。
                        isLive && highlightRange != null -> buildTextWithRangeAndPlaybackHighlight(
                            text = formattedDisplayText,
                            selectedRange = highlightRange,
                            playPositionSec = currentPlaySec,
                            segmentStartSec = item.segment.start,
                            segmentEndSec = item.segment.end,
                            underlineRanges = rawDisplayUnderlineRanges
                        )

                        // Lyric progress is computed from currentPlaySec between the segment's
                        // start and end, then correction underlines are laid over it.
                        isLive -> withUnderlineRanges(
                            text = buildSegmentLyricProgressText(
                                text = formattedDisplayText,
                                currentPlaySec = currentPlaySec,
                                segmentStartSec = item.segment.start,
                                segmentEndSec = item.segment.end
                            ),
                            ranges = rawDisplayUnderlineRanges
                        )

                        // 其余段如果带页内搜索命中：
                        // - 后段：播放位置取段首，整段保持未进度色
                        // - 前段：播放位置取段尾，整段保持已进度色
                        highlightRange != null -> buildTextWithRangeAndPlaybackHighlight(
                            text = formattedDisplayText,
                            selectedRange = highlightRange,
                            playPositionSec = if (isPassed) item.segment.end else item.segment.start,
                            segmentStartSec = item.segment.start,
                            segmentEndSec = item.segment.end,
                            underlineRanges = rawDisplayUnderlineRanges
                        )

                        // A passed segment without a hit is drawn entirely in ProgressTextColor.
                        isPassed -> {
                            val styledText = buildAnnotatedString {
                                pushStyle(SpanStyle(color = ProgressTextColor))
                                append(formattedDisplayText)
                                pop()
                            }
                            withUnderlineRanges(
                                text = styledText,
                                ranges = rawDisplayUnderlineRanges
                            )
                        }

                        else -> {
                            // Segments after the active one, or every segment when none is active,
                            // use UnProgressTextColor.
                            val styledText = buildAnnotatedString {
                                pushStyle(SpanStyle(color = UnProgressTextColor))
                                append(formattedDisplayText)
                                pop()
                            }
                            withUnderlineRanges(
                                text = styledText,
                                ranges = rawDisplayUnderlineRanges
                            )
                        }
                    }
                }

                // The measured Box wraps only the text; the trailing spacer below sits outside it
                // and is excluded from the recorded height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(positionModifier)
                ) {
                    Text(
                        text = displayText,
                        fontSize = TranscriptBodyFontSize,
                        lineHeight = TranscriptBodyLineHeight
                    )
                }
            }
            // This trailing spacer follows both the edit and display forms and lies outside
            // positionModifier.
            if (!hasSpeakerNext) {
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }
}
