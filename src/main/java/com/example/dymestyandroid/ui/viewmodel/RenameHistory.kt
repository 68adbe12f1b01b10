/*
 * Renames a translation history item on the server, then updates the matching entry in the view
 * model state, calls updateHistoryName and reloads the folder. A name that is empty after
 * trimming, or a failed request, stops early with a snackbar and changes nothing.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import com.example.dymestyandroid.api.TranslationHistoryItemDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameHistoryRemote(
    newName: String,
    model: TranslationFolderRecordingsViewModel,
    translationFolderId: Long,
    item: TranslationHistoryItemDto
) {
    // 名称去除首尾空白后最多保留 20 个字符
    val trimmed = newName.trim().take(20)
    // For example, "   " trims to empty and never reaches the network.
    if (trimmed.isEmpty()) {
        model.emitSnackbar(model.context.getString(R.string.folder_name_empty))
        return
    }
    val res = withContext(Dispatchers.IO) { model.requestRenameHistory(item, trimmed) }
    // A null response also counts as a failure, because a null code is not 200.
    if (res?.code != 200) {
        model.emitSnackbar(model.context.getString(R.string.title_rename_failed))
        return
    }
    model.setState { state ->
        state.copy(items = state.items.map { if (it.id == item.id) it.copy(fileName = trimmed, filenameUpdated = 1) else it })
    }
    withContext(Dispatchers.IO) { model.updateHistoryName(item, trimmed) }
    model.loadInitial(translationFolderId)
}
