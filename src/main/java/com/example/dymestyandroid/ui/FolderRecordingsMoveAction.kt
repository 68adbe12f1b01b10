package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.ui.viewmodel.FolderRecordingsViewModel

/**
 * 移动动作的实现。
 */
internal suspend fun moveFolderRecordings(
    model: FolderRecordingsViewModel, uid: Int, folderName: String,
    selected: MutableState<Set<Long>>, selectionMode: MutableState<Boolean>,
    target: String,
) = doMove(model, uid, folderName, selected, selectionMode, target)
