package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.utils.ApiCallUtils

/**
 * 包装 executeSilent() 以返回录音及其移动状态
 */
internal suspend fun moveRecordingResult(
    viewModel: FolderRecordingsViewModel,
    rec: RecordingEntity,
    targetGroupCode: String
): Pair<RecordingEntity, Boolean> =
    rec to ApiCallUtils.executeSilent(moveSuccess(viewModel, rec, targetGroupCode), moveFailure()) { }
