package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.ensureFileDetailMetadataSynced

/** 确保文件详情元数据已同步，并返回语言。 */
internal suspend fun RecordDetailViewModel.syncedLanguage(uploadId: String): String? =
    ensureFileDetailMetadataSynced(
        api,
        repository,
        recordId,
        uploadId,
    )
