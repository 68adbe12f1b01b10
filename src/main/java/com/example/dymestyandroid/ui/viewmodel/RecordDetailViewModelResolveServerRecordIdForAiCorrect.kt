/*
 * Looks up the server-side record id for an operation id and caches it in the UI state.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.handle

/**
 * 通过 [getFileDetail] 拿服务端记录 `id`，>0 时写入 [RecordDetailUiState.serverFileId]；
 * 请求失败时返回 null。
 */
internal suspend fun RecordDetailViewModel.resolveServerRecordIdForAiCorrect(opId: String): Long? {
    // Any thrown error gives null, and so does a non-200 code, missing data or an id of zero or
    // less, leaving state unchanged.
    return runCatching {
        val fromApiId =
            handle(api.getFileDetail(opId))
                .takeIf { it.code == 200 }
                ?.data
                ?.id
                ?.takeIf { it > 0L }
        if (fromApiId != null) {
            setState { it.copy(serverRecordId = fromApiId) }
        }
        fromApiId
    }.getOrNull()
}
