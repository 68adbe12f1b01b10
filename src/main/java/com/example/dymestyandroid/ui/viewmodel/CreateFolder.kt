/*
 * Creates a folder off the main thread and shows a snackbar on failure; on success it caches the
 * returned folder, calls onSuccess, then reloads move targets.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 新建文件夹：成功后尝试把新夹子写入 [TranslationListCache] 并刷新移动弹窗候选；
 * 失败时优先展示接口 `message`，否则回退到 [R.string.common_request_failed]。
 */
internal suspend fun TranslationFolderRecordingsViewModel.createFolder(name: String, onSuccess: () -> Unit) {
    val r = withContext(Dispatchers.IO) { requestCreateFolder(name) }
    // A null result maps to -1, so a failed request shows the fallback message; only 200 or 0
    // count as success.
    val code = r?.code ?: -1
    if (code != 200 && code != 0) {
        val msg = r?.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.common_request_failed)
        emitSnackbar(msg)
        return
    }
    val created = r?.data?.let { ensureTranslationFolderCreatedAt(it) }
    if (created != null) {
        withContext(Dispatchers.IO) { saveCreatedFolder(created) }
    }
    onSuccess()
    loadMoveTargets(moveTargetsExcludeFolderId ?: -2L)
}
