package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.RecordingEntity

/** 内部：按 recordId 读取本地记录。 */
internal suspend fun RecordDetailViewModel.loadRecordingById(): RecordingEntity? = repository.getById(recordId)
