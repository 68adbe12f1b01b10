package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.dymestyandroid.R
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Selection toolbar for recordings; every action reads and updates the shared selected set of Long
 * keys.
 */
@Composable
internal fun RowScope.ListTools(
    items: List<RecordingEntity>,
    context: Context,
    scope: CoroutineScope,
    viewModel: FolderRecordingsViewModel,
    uid: Int,
    folderName: String,
    selectedState: MutableState<Set<Long>>,
    renameTargetState: MutableState<RecordingEntity?>,
    renameTextState: MutableState<String>,
    showRenameDialogState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    showDeleteConfirmState: MutableState<Boolean>,
    showMoveSheetState: MutableState<Boolean>
) {
    // Read once per composition, so the enabled flags below are recomputed whenever the selection
    // changes.
    val replySel = selectedState.value
    val hasSelection = replySel.isNotEmpty()
    // Share and edit need exactly one selected item; delete and move accept any non-empty
    // selection.
    val singleSel = replySel.size == 1
    ToolIcon(
        enabled = singleSel,
        iconRes = R.drawable.ic_bo_share,
        contentDescription = "Share",
        onClick = remember(items, context) {
            { shareSelected(items, context, selectedState) }
        })
    ToolIcon(
        enabled = singleSel,
        iconRes = R.drawable.ic_bo_edit,
        contentDescription = "Edit",
        onClick = remember(items, scope, context) {
            {
                openRenameDialog(
                    items, scope, selectedState, renameTargetState,
                    renameTextState, showRenameDialogState, snackbar, context
                )
            }
        })
    ToolIcon(
        enabled = hasSelection,
        iconRes = R.drawable.ic_bo_delete,
        contentDescription = "Delete",
        onClick = remember {
            { confirmDelete(showDeleteConfirmState) }
        })
    ToolIcon(
        enabled = hasSelection,
        iconRes = R.drawable.ic_bo_move,
        contentDescription = "Move",
        onClick = remember(viewModel, uid, folderName) {
            {
                // Move depends on viewModel, uid and folderName, so the remembered lambda is
                // rebuilt when any of them changes.
                openMoveSheet(viewModel, uid, folderName, showMoveSheetState)
            }
        })
}
