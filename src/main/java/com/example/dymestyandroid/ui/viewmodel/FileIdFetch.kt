/*
 * Resolves an upload id to a positive file id; thrown errors, non-200 codes and ids of zero or
 * less give null.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFileDetailResp
import com.example.dymestyandroid.api.handle

internal suspend fun RecordDetailViewModel.fetchFileId(uploadId: String): Long? = runCatching {
    val detail: UserFileDetailResp? = api.getFileDetail(uploadId).handle().takeIf { it.code == 200 }?.data
    detail?.id?.takeIf { it > 0L }
}.getOrNull()
