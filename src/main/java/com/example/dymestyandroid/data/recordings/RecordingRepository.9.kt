/*
 * Reconciles a folder's file count between the local DAO and a server-reported value, with a
 * local-mutation check deciding whether the server value is considered at all.
 */
package com.example.dymestyandroid.data.recordings

import com.example.dymestyandroid.storage.FolderLocalMutations

class RecordingRepository(private val dao: RecordingDao) {

    /**
     * Trả về max giữa số file đếm local (DAO) và số file của server.
     * Nếu [FolderLocalMutations.shouldPreferLocalRecordingFolderCount] đúng thì chỉ lấy đếm local.
     */
    suspend fun resolveFolderFileCountForServerMeta(uid: Int, folderName: String, serverFileCount: Long): Long {
        // Here the server count is ignored even when larger: local 3 and server 5 gives 3.
        if (FolderLocalMutations.shouldPreferLocalRecordingFolderCount(uid, folderName)) {
            return dao.countInFolder(uid, folderName).toLong()
        }
        val local = dao.countInFolder(uid, folderName)
        // Local 3 and server 5 gives 5.
        return maxOf(local.toLong(), serverFileCount)
    }

    companion object

    data class SyncFoldersFromServerResult(val lastPageNum: Int, val syncedFolderCount: Int)

}
