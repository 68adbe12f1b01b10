/*
 * Supports the recordings tab screen by translating UI events into view model calls and local
 * state changes. Tab layout results are turned into Dp offset and width pairs in a shared map. Sub
 * tab changes and search hits are routed by TabRecord, either to recording handling or to
 * translation history. The folder dialog handlers check the typed name and then create, rename or
 * delete a folder. Afterwards they clear the caller's MutableState holders so the dialog closes.
 * Cloud upload DTOs are also logged and mapped into CloudItem values.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.AudioUploadRecordListDTO
import com.example.dymestyandroid.api.UserContentSearchFieldMatchResp
import com.example.dymestyandroid.api.UserContentSearchHitItemResp
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.storage.UserPrefs
import com.example.dymestyandroid.ui.components.common.SearchBar
import com.example.dymestyandroid.ui.components.common.getPageContentHorizontalPadding
import com.example.dymestyandroid.ui.viewmodel.RecordTabViewModel
import com.example.dymestyandroid.utils.ToastUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

// Stores the left offset and width (in Dp) of a laid-out tab, skipping non-finite or empty measurements.
private fun reportTabMetrics(
    index: Int,
    density: Density,
    map: SnapshotStateMap<Int, Pair<androidx.compose.ui.unit.Dp, androidx.compose.ui.unit.Dp>>,
    coordinates: LayoutCoordinates,
) {
    // The offset is relative to the parent layout, and the width comes from the measured size in
    // pixels.
    val leftPx = coordinates.positionInParent().x
    val widthPx = coordinates.size.width.toFloat()
    // A NaN or infinite offset, or a zero width from a tab that has not been measured, is rejected
    // here. The map's earlier entry for this index stays as it was.
    if (!leftPx.isFinite() || !widthPx.isFinite() || widthPx <= 0f) {
        Timber.tag("RecordingTab")
            .w("skip invalid tab metrics index=$index leftPx=$leftPx widthPx=$widthPx")
        return
    }
    // The conversion uses the current density. For example, at density 2.0, a left of 120px and a
    // width of 80px become 60.dp and 40.dp.
    val dpPair = with(density) { leftPx.toDp() to widthPx.toDp() }
    if (!dpPair.first.isFiniteDp() || !dpPair.second.isFiniteDp() || dpPair.second <= 0.dp) {
        Timber.tag("RecordingTab")
            .w("skip invalid tab metrics(Dp) index=$index left=${dpPair.first} width=${dpPair.second}")
        return
    }
    // This overwrites any earlier pair for the same index, so each tab keeps only its latest valid
    // measurement.
    map[index] = dpPair
}

private fun selectSubTab(
    model: RecordTabViewModel,
    record: TabRecord,
) {
    // The view model receives the sub tab as a plain string key rather than the enum.
    model.onSubTabChanged(
        when (record) {
            TabRecord.Recording -> "Recording"
            TabRecord.History -> "History"
        },
    )
}

private fun onSearchHitClick(
    record: TabRecord,
    coroutineScope: CoroutineScope,
    context: Context,
    navController: NavHostController,
    userId: Int,
    recordingRepo: RecordingRepository,
    recordTabUiState: State<RecordTabUiState>,
    hit: UserContentSearchHitItemResp,
    body: UserContentSearchFieldMatchResp?,
) {
    // Recording hits are handed to a launched coroutine, so this returns before the hit is
    // handled. History hits are opened right away.
    when (record) {
        TabRecord.Recording ->
            coroutineScope.launch {
                recordingTabSearchHitJob(hit, userId, recordingRepo, body, context, navController)
            }
        // This reads recordTabUiState.value at click time, so the history list current at that
        // moment is searched.
        TabRecord.History ->
            openTranslationHistoryFromSearchHit(
                context,
                navController,
                hit,
                recordTabUiState.value.translationHistories,
            )
    }
}

// Search bar whose placeholder follows the selected sub tab; the keyword is capped at 128 characters.
@Composable
private fun SearchBarSection(
    record: TabRecord,
    context: Context,
    coroutineScope: CoroutineScope,
    scrollListIdleGate: Boolean,
    listState: androidx.compose.foundation.lazy.LazyListState,
    historyListState: androidx.compose.foundation.lazy.LazyListState,
    searchListState: androidx.compose.foundation.lazy.LazyListState,
    searchKeywordState: androidx.compose.runtime.MutableState<String>,
    searchExpandedState: androidx.compose.runtime.MutableState<Boolean>,
) {
    SearchBar(
        keyword = searchKeywordState.value,
        onKeywordChange = onSearchKeywordChanged@{ next ->
            if (next.length > 128) {
                // Over-long input shows a toast and keeps only the first 128 characters. For
                // example, a pasted 130-character string is stored as its first 128.
                ToastUtils.showShort(context, R.string.search_keyword_too_long)
                searchKeywordState.value = next.take(128)
                return@onSearchKeywordChanged
            }
            searchKeywordState.value = next
        },
        placeholder = stringResource(
            id = when (record) {
                // The placeholder is chosen again on each recomposition, so it changes with the
                // selected sub tab.
                TabRecord.Recording -> R.string.file_search_recordings
                TabRecord.History -> R.string.translation_search_placeholder
            },
        ),
        modifier = Modifier.fillMaxWidth().padding(horizontal = getPageContentHorizontalPadding()),
        onExpandedChange = { expanded ->
            searchExpandedState.value = expanded
            if (expanded) {
                // Only expanding starts the toggle job, and collapsing just records the flag.
                // scrollListIdleGate is the value captured when this composable last ran.
                coroutineScope.launch {
                    recordingTabSearchToggleJob(
                        scrollListIdleGate,
                        listState,
                        record,
                        historyListState,
                        searchListState,
                    )
                }
            }
        },
    )
}

private fun onCreateFolderConfirm(
    context: Context,
    record: TabRecord,
    recordTabViewModel: RecordTabViewModel,
    userInfo: UserPrefs.User?,
    createFolderDialog: MutableState<Boolean>,
    createFolderName: MutableState<String>,
    name: String,
) {
    // The checks run in order: empty, longer than 20 characters, then a reserved default name. The
    // first failure shows a toast and leaves the dialog open with the typed name.
    when {
        name.isEmpty() -> ToastUtils.showShort(context, R.string.folder_name_empty)
        name.length > 20 -> ToastUtils.showShort(context, R.string.name_max_20_chars)
        isReservedDefaultFolderName(context, name) ->
            ToastUtils.showShort(context, R.string.folder_name_reserved)
        // Translation folders are created without any user check.
        record == TabRecord.History -> {
            recordTabViewModel.createTranslationFolder(name)
            createFolderDialog.value = false
            createFolderName.value = ""
        }
        else -> {
            // A missing user or id becomes 0, which the next check rejects.
            val userId = userInfo?.id?.toInt() ?: 0
            if (userId <= 0) {
                ToastUtils.showShort(context, R.string.common_invalid_user)
                // Returning here keeps the dialog open and the typed name intact.
                return
            }
            recordTabViewModel.createFolder(userId, name)
            // The dialog is closed and the name cleared only after the request is handed to the
            // view model.
            createFolderDialog.value = false
            createFolderName.value = ""
        }
    }
}

private fun onRenameFolderConfirm(
    context: Context,
    recordTabViewModel: RecordTabViewModel,
    userInfo: UserPrefs.User?,
    renameFolderName: MutableState<String>,
    renameDialogVisibleState: MutableState<Boolean>,
    renameFolderNewNameState: MutableState<String>,
    selectedFolderIdForRenameDelete: MutableState<Long?>,
    newName: String,
) {
    // This uses the same validation order as folder creation, so a rename cannot produce a name
    // that creation would refuse.
    when {
        newName.isEmpty() -> ToastUtils.showShort(context, R.string.folder_name_empty)
        newName.length > 20 -> ToastUtils.showShort(context, R.string.name_max_20_chars)
        isReservedDefaultFolderName(context, newName) ->
            ToastUtils.showShort(context, R.string.folder_name_reserved)
        // An unchanged name closes and resets the dialog without calling the view model.
        newName == renameFolderName.value -> {
            renameDialogVisibleState.value = false
            renameFolderNewNameState.value = ""
            renameFolderName.value = ""
            selectedFolderIdForRenameDelete.value = null
        }
        else -> {
            // A selected id means a translation folder, which is renamed by id. Without one, a
            // recording folder is renamed by its old name.
            val sid = selectedFolderIdForRenameDelete.value
            if (sid != null) {
                recordTabViewModel.updateTranslationFolder(sid, newName)
                renameDialogVisibleState.value = false
                renameFolderNewNameState.value = ""
                renameFolderName.value = ""
                selectedFolderIdForRenameDelete.value = null
            } else {
                val userId = userInfo?.id?.toInt() ?: 0
                if (userId <= 0) {
                    ToastUtils.showShort(context, R.string.common_invalid_user)
                    return
                }
                // Recording folders are identified by the old name, so renameFolderName must still
                // hold it at this call. It is cleared only afterwards.
                recordTabViewModel.updateFolder(userId, renameFolderName.value, newName)
                renameDialogVisibleState.value = false
                renameFolderNewNameState.value = ""
                // selectedFolderIdForRenameDelete is already null in this branch, so it is left
                // alone.
                renameFolderName.value = ""
            }
        }
    }
}

private fun onDeleteFolderConfirm(
    translationFolderEntryCountById: Map<Long, Int>,
    context: Context,
    recordTabViewModel: RecordTabViewModel,
    userInfo: UserPrefs.User?,
    folderCounts: Map<String, Int>,
    selectedFolderIdForRenameDelete: MutableState<Long?>,
    deleteFolderHintMessage: MutableState<String>,
    deleteFolderDialogVisibleState: MutableState<Boolean>,
    deleteFolderName: MutableState<String>,
) {
    // Only empty folders are deleted. A non-empty folder sets a hint message instead, and the
    // dialog closes either way.
    val selectedSid = selectedFolderIdForRenameDelete.value
    if (selectedSid != null) {
        // Translation folders are counted by id. A folder with no entry in the map counts as 0 and
        // is removed.
        val count = translationFolderEntryCountById[selectedSid] ?: 0
        if (count > 0) {
            deleteFolderHintMessage.value =
                folderNotEmptyCannotDeleteMessage(context, count)
        } else {
            recordTabViewModel.removeTranslationFolders(listOf(selectedSid))
        }
        // Closing the dialog and clearing the selection happen for both the hint and the delete
        // outcome.
        deleteFolderDialogVisibleState.value = false
        deleteFolderName.value = ""
        selectedFolderIdForRenameDelete.value = null
    } else {
        val userId = userInfo?.id?.toInt() ?: 0
        if (userId <= 0) {
            ToastUtils.showShort(context, R.string.common_invalid_user)
            // An invalid user keeps the dialog open and keeps deleteFolderName.
            return
        }
        // Recording folders are counted by name, so the name must match a key in folderCounts
        // exactly. An unknown name counts as 0.
        val count = folderCounts[deleteFolderName.value] ?: 0
        if (count > 0) {
            deleteFolderHintMessage.value =
                folderNotEmptyCannotDeleteMessage(context, count)
        } else {
            recordTabViewModel.removeFolder(userId, deleteFolderName.value)
        }
        deleteFolderDialogVisibleState.value = false
        deleteFolderName.value = ""
    }
}

private fun folderNotEmptyCannotDeleteMessage(
    context: Context,
    count: Int,
): String {
    val pattern = context.getString(R.string.file_folder_not_empty_cannot_delete)
    // A pattern without a %d placeholder is returned as it is. Otherwise the count is formatted
    // in, so a count of 3 puts "3" into the text.
    if (!pattern.contains("%d")) return pattern
    return context.getString(R.string.file_folder_not_empty_cannot_delete, count)
}

private fun logCloudFiles(list: List<AudioUploadRecordListDTO>) {
    // Each DTO is written as one line, tagged with its list index, at error level.
    list.forEachIndexed { index, item ->
        Timber.tag("RecordingTab").e(
            "Cloud[$index] id=${item.id}, uid=${item.uid}, filename=${item.filename}, " +
                "localPath=${item.localPath}, operationId=${item.operationId}, " +
                "summaryStatus=${item.summaryStatus}, transcribeStatus=${item.transcribeStatus}, " +
                "aiSummaryStatus=${item.aiSummaryStatus}, createdAt=${item.createdAt}, " +
                "userGroupCode=${item.userGroupCode}, hasTranscript=${item.hasTranscript}, " +
                "hasSummary=${item.hasSummary}, summaryLanguage=${item.summaryLanguage}",
        )
    }
}

// Entries without an operation id or a file name are dropped.
fun mapCloudItems(list: List<AudioUploadRecordListDTO>): List<CloudItem> =
    list.mapNotNull { item ->
        val opId = item.operationId?.trim().orEmpty()
        // The file name is trimmed, so a name of spaces alone counts as empty.
        val name = item.filename.trim()
        // A missing createdAt becomes an empty timestamp rather than causing the entry to be
        // dropped.
        val ts = item.createdAt?.trim().orEmpty()
        // The operation id is trimmed first, so an id of "  " is treated as missing.
        if (opId.isEmpty() || name.isEmpty()) {
            null
        } else {
            // Blank group code, group name and summary language become null. Of these, only the
            // language is trimmed. A duration of 0 or less becomes null.
            CloudItem(
                operationId = opId,
                name = name,
                timestampIso = ts,
                groupCode = item.userGroupCode?.takeIf { it.isNotBlank() },
                groupName = item.groupName?.takeIf { it.isNotBlank() },
                summaryLanguage = item.summaryLanguage?.trim()?.takeIf { it.isNotBlank() },
                hasSummary = item.hasSummary,
                durationSeconds = item.duration?.takeIf { it > 0 },
            )
        }
    }
