/*
 * Decompiled lambda bodies of RecordDetailTranscriptTab from another version: an edit-click
 * modifier with other parameters (editClickModifierAction exists in no version) and list/scroll
 * lambdas whose calls match no signature (lambda32 calls the tab with another parameter list;
 * baseSegmentContentLambda and recordDetailTranscriptTab11Body exist in no version). Nothing calls
 * them; the tab builds its list and edit taps itself. Kept out of the build.
 */
package com.example.dymestyandroid.ui.recorddetail

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.navigation.RecordDetailSearchSelection
import com.example.dymestyandroid.ui.EditDialogState
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineMapper
import com.example.dymestyandroid.ui.aicorrect.CorrectionUnderlineSpan
import com.example.dymestyandroid.ui.components.common.AppLazyColumn
import com.example.dymestyandroid.ui.components.common.GlassCapsule
import com.example.dymestyandroid.ui.components.common.HomeLiquidGlassParams
import com.example.dymestyandroid.ui.components.common.TextSelectionScrollGate
import com.example.dymestyandroid.ui.sanitizeSpeakerInput
import com.example.dymestyandroid.ui.theme.backgroundPrimary
import com.example.dymestyandroid.ui.utils.UiUtil
import com.example.dymestyandroid.utils.ToastUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Only when both isVisible and isRecordPublicAccess are true does the label get the styled
 * background and a tap handler; otherwise it only fills the width.
 */
@Composable
private fun editClickModifier(
    isRecordPublicAccess: Boolean,
    isVisible: Boolean,
    speakerPanelVisible: Boolean,
    context: Context,
    setEditing: (Boolean) -> Unit,
    onTranscriptionSavedOptimistic: (String) -> Unit,
    transcriptionByIndexRefAfterSuccess: (String) -> Unit,
    onSaveSpeakerName: (Int) -> Unit,
    getDisplayName: (String) -> Unit,
    speakerNamesStateRefAfterSuccess: (Int) -> Unit,
    setError: (String) -> Unit,
    segmentStartMs: Long,
    onSaveSpeakerAssignment: (String, Int) -> Unit,
    editDialogUpdate: (EditDialogState) -> Unit,
    labelText: String,
    isSpeaker: Boolean,
    segmentIndex: Int? = null,
    speakerId: String? = null,
    lineIndex: Int? = null,
    parentText: String? = null,
): Modifier = if (isVisible && isRecordPublicAccess) {
    // with(UiUtil) brings the noRippleClick extension into scope.
    with(UiUtil) {
        // Background is applied before padding, so the rounded fill also covers the padded area,
        // and each tap passes every argument to editClickModifierAction.
        Modifier.fillMaxWidth().background(backgroundPrimary, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .noRippleClick(
                onClick = {
                    editClickModifierAction(
                        speakerPanelVisible,
                        context,
                        setEditing,
                        isSpeaker,
                        onTranscriptionSavedOptimistic,
                        labelText,
                        transcriptionByIndexRefAfterSuccess,
                        onSaveSpeakerName,
                        segmentIndex,
                        getDisplayName,
                        speakerId,
                        speakerNamesStateRefAfterSuccess,
                        lineIndex,
                        setError,
                        parentText,
                        segmentStartMs,
                        onSaveSpeakerAssignment,
                        editDialogUpdate
                    )
                },
            )
    }
} else Modifier.fillMaxWidth()

/*
 * Builds the transcript list of the record-detail screen and starts editing one of its lines.
 * lambda31Content creates a lazy column and passes its maps, flags and callbacks to
 * lambda31LazyScope. That scope gives each keyed item, with all of this shared state, to
 * baseSegmentContentLambda, then adds an optional bottom spacer. The edit helper writes every edit
 * field through callbacks before it switches the dialog state last, so the dialog opens with the
 * fields already filled. The small helpers write snapshot state, launch a coroutine body, or call
 * RecordDetailTranscriptTab again with the same arguments.
 */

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
