/*
 * Renders a transcript as one selectable, lazily built list, with one row per entry in listItems.
 * The constructor holds every value and callback a row needs, and invoke builds a fresh
 * TranscriptItemContent from them for each index. It then calls that object with the item scope
 * and the index. IndexedItemKey gives each row its key, and IndexedItemContentType gives a null
 * content type for every row. The only per-call input is selectionActive, which turns user
 * scrolling off while a selection is held.
 */
package com.example.dymestyandroid.ui.recorddetail

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.components.common.AppLazyColumn

/** Transcript list inside a SelectionContainer; user scrolling is off while a selection is active. */
internal class TranscriptSelectionContent(
    private val lazyListState: LazyListState,
    private val listItems: List<TranscriptListItem>,
    private val speakerGapHeight: Dp,
    private val speakerLabelHeightByIndex: SnapshotStateMap<Int, Int>,
    private val isEditing: Boolean,
    private val transcriptEditingEnabled: Boolean,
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
    private val speakerColorIndexMap: Map<String, Int>,
    private val segmentHeightByIndex: SnapshotStateMap<Int, Int>,
    private val segmentUnderlineByIndex: Map<Int, List<Pair<Int, Int>>>,
    private val selectedHighlight: RecordDetailSearchSelection?,
    private val activeSegmentIndex: Int,
    private val currentPlaySec: Double,
    private val blockUnderlineByIndex: Map<Int, List<Pair<Int, Int>>>,
) {
    /**
     * selectionActive is the only value read per call. Every other value is a constructor field,
     * so changing any of them needs a new instance.
     */
    @Composable
    operator fun invoke(selectionActive: Boolean) {
        // The container wraps the whole column rather than each row, so one text selection can run
        // across several transcript rows.
        SelectionContainer {
            // Scrolling by the user is enabled only while selectionActive is false. For example,
            // passing true freezes drag scrolling but leaves the held lazyListState as the list's
            // state.
            AppLazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                userScrollEnabled = !selectionActive,
            ) {
                // count equals listItems.size, so indexes run from 0 to size minus 1. Both helper
                // classes call listItems.get(index), and that call would throw outside this range.
                // Each key is item.key and the index is ignored, so every item key must be unique,
                // as Compose lazy lists require. The content type is null for every row. The same
                // listItems is passed as both items and listItems.
                items(
                    count = listItems.size,
                    key = IndexedItemKey({ _, item -> item.key }, listItems),
                    contentType = IndexedItemContentType(listItems),
                    itemContent = { index -> TranscriptItemContent(
                        items = listItems,
                        listItems = listItems,
                        speakerGapHeight = speakerGapHeight,
                        segmentHeightByIndex = segmentHeightByIndex,
                        isEditing = isEditing,
                        transcriptEditingEnabled = transcriptEditingEnabled,
                        segmentUnderlineByIndex = segmentUnderlineByIndex,
                        selectedHighlight = selectedHighlight,
                        activeSegmentIndex = activeSegmentIndex,
                        currentPlaySec = currentPlaySec,
                        blockUnderlineByIndex = blockUnderlineByIndex,
                        speakerLabelHeightByIndex = speakerLabelHeightByIndex,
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
                    ).invoke(this, index) },
                )
            }
        }
    }
}
