/*
 * Creates a user's folder under a trimmed name on the IO dispatcher. It first removes a
 * soft-deleted folder of that name, and does nothing if a live one already exists.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun RecordingRepository.createFolder(name: String, uid: Int) = withContext(Dispatchers.IO) {
    val safe = name.trim()
    // Blank names, including whitespace-only ones, create nothing.
    if (safe.isBlank()) return@withContext

    // 检查是否已存在（包括已标记删除的）
    val existingFolder = dao.getFolder(safe, uid)

    if (existingFolder != null) {
        // 如果文件夹已标记删除，先删除再重新创建
        if (existingFolder.isMarkedDeleted) {
            Timber.tag("RecordingRepository").d("📁 找到已删除的文件夹，先删除: $safe")
            dao.deleteFolder(safe, uid)  // 真正删除
        } else {
            // 文件夹已存在且不是已删除状态，不创建
            return@withContext
        }
    }

    // serverCreatedAt is set from the device clock at insert time.
    dao.insertFolder(
        FolderEntity(
            name = safe,
            uid = uid,
            // 新创建的文件夹默认是 PENDING 状态
            syncStatus = SyncStatus.PENDING,
            serverCreatedAt = System.currentTimeMillis()
        )
    )
}
