package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel

/**
 * 删除动作的实现。
 */
internal suspend fun deleteFolderRecordings(
    model: FolderRecordingsViewModel, uid: Int, folderName: String,
    selected: MutableState<Set<Long>>, selectionMode: MutableState<Boolean>,
) = doDelete(model, uid, folderName, selected, selectionMode)
