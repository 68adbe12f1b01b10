package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel

/** 移动到文件夹提交。 */
internal suspend fun moveToFolder(
    target: String,
    vm: FolderRecordingsViewModel,
    uid: Int,
    folderName: String,
    selected: MutableState<Set<Long>>,
    selectionMode: MutableState<Boolean>,
) { doMove(vm, uid, folderName, selected, selectionMode, target) }
