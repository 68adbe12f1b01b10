/*
 * Soft-deletes a user's folder by marking it deleted and pending sync; the folder named Default is
 * never touched.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RecordingRepository.deleteFolder(name: String, uid: Int) = withContext(Dispatchers.IO) {
    if (name == "Default") return@withContext

    // 将 Folder 标记为已删除，同时设置 sync=PENDING
    dao.markFolderAsDeleted(name, uid, SyncStatus.PENDING)
}
