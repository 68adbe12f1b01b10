package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel

/** 重命名提交。 */
internal suspend fun renameFolderRecording(
    vm: FolderRecordingsViewModel,
    uid: Int,
    folderName: String,
    renameTarget: MutableState<RecordingEntity?>,
    renameText: MutableState<String>,
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<Long>>,
) { doRename(vm, uid, folderName, renameTarget, renameText, selectionMode, selected) }
