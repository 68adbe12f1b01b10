/*
 * Builds the transcript list of the record-detail screen and starts editing one of its lines.
 * lambda31Content creates a lazy column and passes its maps, flags and callbacks to
 * lambda31LazyScope. That scope gives each keyed item, with all of this shared state, to
 * baseSegmentContentLambda, then adds an optional bottom spacer. The edit helper writes every edit
 * field through callbacks before it switches the dialog state last, so the dialog opens with the
 * fields already filled. The small helpers write snapshot state, launch a coroutine body, or call
 * RecordDetailTranscriptTab again with the same arguments.
 */
package com.example.dymestyandroid.ui.recorddetail

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.sanitizeSpeakerInput
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.atomic.AtomicBoolean

// Fills the edit state for a transcript line and opens the matching dialog.
private fun editClickModifierLambda28(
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

/**
 * Users can scroll the column only when isFromCompleted is false, because userScrollEnabled is
 * passed as its negation.
 */
@Composable
private fun lambda31Content(
    isFromCompleted: Boolean,
    listState: LazyListState,
    contentPadding: PaddingValues,
    items: List<TranscriptListItem>,
    itemExtent: Dp,
    itemStateMapA: SnapshotStateMap<*, *>,
    displayFlagA: Boolean,
    displayFlagB: Boolean,
    displayFlagC: Boolean,
    context: Context,
    onSpeakerEditChange: (Boolean) -> Unit,
    onEditTextChange: (String) -> Unit,
    onOriginalTextChange: (String) -> Unit,
    onSegmentIndexChange: (Int) -> Unit,
    onSegmentKeyChange: (String) -> Unit,
    onPersonIndexChange: (Int) -> Unit,
    onPersonIdChange: (String) -> Unit,
    recordId: Long,
    onEditStart: ((String, Int) -> Unit)?,
    onDialogStateChange: (EditDialogState) -> Unit,
    lookupMapA: Map<*, *>,
    itemStateMapB: SnapshotStateMap<*, *>,
    lookupMapB: Map<*, *>,
    searchSelection: RecordDetailSearchSelection,
    currentIndex: Int,
    progressValue: Double,
    lookupMapC: Map<*, *>,
    bottomSpacerHeight: Dp
) {
    AppLazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        userScrollEnabled = !isFromCompleted
    ) {
        // The arguments are passed by position in a different order from this function's own
        // parameters. Changing either signature means this call must be checked argument by
        // argument.
        lambda31LazyScope(
            items, bottomSpacerHeight, itemExtent, itemStateMapB, displayFlagA, displayFlagB,
            lookupMapB, searchSelection, currentIndex, progressValue, lookupMapC, itemStateMapA,
            displayFlagC, context, onSpeakerEditChange, onEditTextChange, onOriginalTextChange,
            onSegmentIndexChange, onSegmentKeyChange, onPersonIndexChange, onPersonIdChange,
            recordId, onEditStart, onDialogStateChange, lookupMapA
        )
    }
}

private fun LazyListScope.lambda31LazyScope(
    items: List<TranscriptListItem>,
    bottomSpacerHeight: Dp,
    itemExtent: Dp,
    itemStateMapB: SnapshotStateMap<*, *>,
    displayFlagA: Boolean,
    displayFlagB: Boolean,
    lookupMapB: Map<*, *>,
    searchSelection: RecordDetailSearchSelection,
    currentIndex: Int,
    progressValue: Double,
    lookupMapC: Map<*, *>,
    itemStateMapA: SnapshotStateMap<*, *>,
    displayFlagC: Boolean,
    context: Context,
    onSpeakerEditChange: (Boolean) -> Unit,
    onEditTextChange: (String) -> Unit,
    onOriginalTextChange: (String) -> Unit,
    onSegmentIndexChange: (Int) -> Unit,
    onSegmentKeyChange: (String) -> Unit,
    onPersonIndexChange: (Int) -> Unit,
    onPersonIdChange: (String) -> Unit,
    recordId: Long,
    onEditStart: ((String, Int) -> Unit)?,
    onDialogStateChange: (EditDialogState) -> Unit,
    lookupMapA: Map<*, *>
) {
    // Rows are keyed by item.key, so keys must be unique across items and must not equal
    // "bottom_chrome_spacer". contentType is null for every row, so all rows share one content
    // type.
    this@lambda31LazyScope.itemsIndexed(
        items = items,
        key = { _, item -> item.key },
        contentType = { _, _ -> null }
    ) { index, item ->
        baseSegmentContentLambda(
            index, item, items, itemExtent, itemStateMapB, displayFlagA, displayFlagB,
            lookupMapB, searchSelection, currentIndex, progressValue, lookupMapC, itemStateMapA,
            displayFlagC, context, onSpeakerEditChange, onEditTextChange, onOriginalTextChange,
            onSegmentIndexChange, onSegmentKeyChange, onPersonIndexChange, onPersonIdChange,
            recordId, onEditStart, onDialogStateChange, lookupMapA
        )
    }

    // The spacer item is added only for a height above zero. For example, 24.dp adds one trailing
    // item, while 0.dp adds nothing, so the list ends at the last transcript row.
    if (bottomSpacerHeight > 0.dp) {
        item(key = "bottom_chrome_spacer") {
            Spacer(modifier = Modifier.height(bottomSpacerHeight))
        }
    }
}

private fun lambda311(
    scope: CoroutineScope,
    items: List<TranscriptListItem>,
    index: Int,
    flag: AtomicBoolean,
    listState: LazyListState,
    onIndexChange: (Int) -> Unit,
    targets: List<Int>,
    position: Double,
    intState: MutableIntState,
    stateMapA: SnapshotStateMap<*, *>,
    stateMapB: SnapshotStateMap<*, *>
) {
    // The body runs in a new coroutine, and this function returns before it finishes. Callers
    // cannot expect its effects on listState, intState or the maps to be visible right away.
    scope.launch {
        recordDetailTranscriptTab11Body(
            items, index, flag, listState, onIndexChange, targets,
            position, intState, stateMapA, stateMapB
        )
    }
}

/**
 * Writing value replaces the derived snapshot, so composables that read state see the new
 * TranscriptTabDerived on their next recomposition.
 */
private fun lambda4(state: MutableState<TranscriptTabDerived>, derived: TranscriptTabDerived) {
    state.value = derived
}

/**
 * Writing intValue updates the snapshot int, so readers of state recompose with n.
 */
private fun lambda20(state: MutableIntState, n: Int) {
    state.intValue = n
}

// Runs the tab again with the same arguments.
@Composable
private fun lambda32(
    speaker: String,
    list: List<TranscriptListItem>,
    index: Int,
    editing: Boolean,
    height: Dp,
    flag1: Boolean,
    onA: (Boolean) -> Unit,
    flag2: Boolean,
    flag3: Boolean,
    flag4: Boolean,
    flag5: Boolean,
    flag6: Boolean,
    recordId: Long,
    onB: (String) -> Unit,
    onC: (String) -> Unit,
    onD: (Int) -> Unit,
    onE: (String) -> Unit,
    onF: (Int) -> Unit,
    onG: (String) -> Unit,
    onH: (String) -> Unit,
    onI: (String) -> Unit,
    onJ: (String, Int) -> Unit,
    selection: RecordDetailSearchSelection,
    integer: Int?,
    onK: () -> Unit,
    list1: List<TranscriptListItem>,
    values: PaddingValues,
    padding: Dp,
    flag7: Boolean,
    height2: Dp,
    onL: (String) -> Unit
) {
    // Every argument is passed on by position in the order it was received. The order of
    // lambda32's parameters must therefore stay in step with RecordDetailTranscriptTab's.
    RecordDetailTranscriptTab(
        speaker, list, index, editing, height, flag1, onA, flag2, flag3, flag4, flag5, flag6,
        recordId, onB, onC, onD, onE, onF, onG, onH, onI, onJ, selection, integer, onK, list1,
        values, padding, flag7, height2, onL
    )
}

/**
 * Because generics are erased, the cast to T is not checked at run time, so e is thrown unchanged
 * whatever T is. The Nothing return type lets callers use this call where an expression is
 * expected.
 */
private fun <T : Throwable> rethrow(e: Throwable): Nothing {
    throw e as T
}
