/*
 * Refreshes a folder's recordings: looks up its group code locally, fetches that group's files
 * from the server, tags them with the folder name and syncs them into the repository.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.ui.mapCloudItems
import com.example.dymestyandroid.ui.syncNow

/**
 * 重新加载文件夹录音列表
 * 先查找文件夹以获取群组代码，然后从服务器获取最新数据并同步到本地
 *
 * Reload folder recordings list
 * First look up the folder to get its group code, then fetch latest data from server and sync to local
 */
internal suspend fun loadFolderRecordings(viewModel: FolderRecordingsViewModel, uid: Int, folderName: String) {
    // 查找文件夹信息以获取群组代码 / Find folder information to get group code
    val folder = viewModel.repo.listFolders(uid).find { it.name == folderName }
    // With no matching folder, a null group code is still sent to the files request.
    val groupCode = folder?.groupCode
    
    // 尝试从服务器获取最新数据并同步到本地 / Try to fetch latest data from server and sync to local
    val files = runCatching {
        handle(viewModel.service.files(uid, groupCode)).data ?: emptyList()
    }.getOrDefault(emptyList()) // API 调用失败时返回空列表 / Return empty list if API call fails
    // An empty list, from a failed call or an empty folder, skips the sync and leaves local data
    // unchanged.
    if (files.isNotEmpty()) {
        val recordings = mapCloudItems(files)
            .map { it.copy(groupName = folderName) }
        syncNow(uid, viewModel.repo, recordings)
    }
}
