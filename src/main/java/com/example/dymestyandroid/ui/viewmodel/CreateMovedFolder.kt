/*
 * Asks the server to create the target folder and returns the handled response, or null when the
 * request or handle throws.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFolderCreateReq
import com.example.dymestyandroid.api.handle

/**
 * 在服务器上创建移动的录音的目标文件夹，失败时返回 null
 *
 * Create target folder on server for moved recordings, returns null on failure
 */
internal suspend fun createMovedFolder(viewModel: FolderRecordingsViewModel, normalizedTarget: String) =
    runCatching {
        handle(viewModel.service.createFolder(UserFolderCreateReq(normalizedTarget, 0)))
    }.getOrNull()
