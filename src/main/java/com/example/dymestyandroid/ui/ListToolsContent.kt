/*
 * Builds the selection toolbar for a folder's recordings and the handlers behind its four icons.
 * The selection is a set of recording ids held in selectedState: share and edit are enabled only
 * when exactly one id is selected, delete and move when at least one is. Share does its work
 * directly by launching a chooser. Rename, delete and move only fill or flip the caller-owned
 * MutableState values, leaving the caller's dialogs and sheets to act on them.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.launch
import java.io.File
import android.content.Intent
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
    // Read once per composition to set the enabled flags; the click lambdas read
    // selectedState.value again when invoked, so they see the current selection even though it is
    // not a remember key.
    val replySel = selectedState.value
    val hasSelection = replySel.isNotEmpty()
    val singleSel = replySel.size == 1
    ToolIcon(
        enabled = singleSel,
        resId = R.drawable.ic_bo_share,
        desc = "Share",
        onClick = remember(items, context) {
            { shareSelected(items, context, selectedState) }
        })
    ToolIcon(
        enabled = singleSel,
        resId = R.drawable.ic_bo_edit,
        desc = "Edit",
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
        resId = R.drawable.ic_bo_delete,
        desc = "Delete",
        onClick = remember {
            { confirmDelete(showDeleteConfirmState) }
        })
    ToolIcon(
        enabled = hasSelection,
        resId = R.drawable.ic_bo_move,
        desc = "Move",
        onClick = remember(viewModel, uid, folderName) {
            {
                openMoveSheet(viewModel, uid, folderName, showMoveSheetState)
            }
        })
}

/** Shares the one selected recording's local file. */
private fun shareSelected(items: List<RecordingEntity>, context: Context, selectedState: MutableState<Set<Long>>) {
    // Picks the first item in list order whose id is selected; if the selected id is no longer in
    // items, nothing happens.
    val rec = items.firstOrNull { it.id in selectedState.value } ?: return
    val path = resolveEffectiveLocalPath(context, rec)
    // A null or blank resolved path means there is no local file to share, so a toast is shown
    // instead.
    if (path.isNullOrBlank()) {
        ToastUtils.showShort(context, R.string.common_request_failed)
        return
    }
    val uri = File(path).toContentUri(context)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "audio/*"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content URI without holding storage permission.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The new-task flag is needed when context is not an Activity; the chooser title is null.
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Opens the rename dialog for the one selected recording, prefilled with its name. */
private fun openRenameDialog(
    items: List<RecordingEntity>,
    scope: CoroutineScope,
    selectedState: MutableState<Set<Long>>,
    renameTargetState: MutableState<RecordingEntity?>,
    renameTextState: MutableState<String>,
    showRenameDialogState: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    context: Context,
) {
    val rec = items.firstOrNull { it.id in selectedState.value }
    if (rec == null) {
        scope.launch { snackbar.showSnackbar(context.getString(R.string.common_request_failed)) }
        return
    }
    renameTargetState.value = rec
    // A non-blank title is preferred, otherwise the file name; either goes through
    // stripFileSuffixForDisplay before prefilling the text field.
    renameTextState.value = stripFileSuffixForDisplay(rec.title?.takeIf { it.isNotBlank() } ?: rec.fileName)
    showRenameDialogState.value = true
}

/**
 * Only raises the confirmation flag; the deletion itself happens wherever that flag is observed.
 */
private fun confirmDelete(showDeleteConfirmState: MutableState<Boolean>) {
    showDeleteConfirmState.value = true
}

/** Loads the move targets and opens the move sheet. */
private fun openMoveSheet(
    viewModel: FolderRecordingsViewModel,
    uid: Int,
    folderName: String,
    showMoveSheetState: MutableState<Boolean>,
) {
    // Folder loading is requested before the sheet flag is set, so the sheet opens already tied to
    // this uid and folder.
    viewModel.loadFolders(uid, folderName)
    showMoveSheetState.value = true
}
