/*
 * Repeat of two RecordingRepository members from another version of the data model (folders named
 * by group code with familyGroup/description/serverGroupCode fields and dao.updateFolderFromServer,
 * which this FolderEntity and RecordingDao lack). The built versions are the extension functions in
 * RecordingRepositoryUpsertFolderFromServer.kt and reconcileFoldersRemovedOnServer.kt. Kept out of
 * the build (out-of-build.txt).
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class RecordingRepository(private val dao: RecordingDao) {
    // ✅ 服务器文件夹列表默认新增口径：没有创建时间时保守跳过，避免创建服务器缺失数据。
    suspend fun upsertFolderFromServer(
        uid: Int,
        serverGroupCode: String,
        serverGroupName: String,
        serverFileCount: Long = 0L,
        serverCreatedAt: Long? = null
    ) {
        withContext(Dispatchers.IO) {
            // A null or non-positive created_at, for example 0, skips the group entirely and no
            // local row is written.
            if (serverCreatedAt == null || serverCreatedAt <= 0L) {
                Timber.w("📁 [upsertFolderFromServer] group_code=$serverGroupCode 缺少 created_at，默认不创建本地文件夹")
                return@withContext
            }
            // 防止云端 Default 文件夹在本地被创建
            if (serverGroupCode.equals("Default", ignoreCase = true)) {
                // The comparison ignores case, so "default" and "DEFAULT" are skipped too.
                Timber.d("📁 [upsertFolderFromServer] 跳过云端 Default 文件夹，不创建本地文件夹")
                return@withContext
            }
            // ✅ 检查文件夹是否已存在（包括已删除的）
            val existing = dao.getFolderByGroupCode(serverGroupCode, uid)
            // The lookup goes by group code, not name, so a group renamed on the server updates
            // the same row.
            if (existing != null) {
                if (existing.isMarkedDeleted) {
                    // 如果已删除且仍在 pending_delete，跳过更新（防止复活文件夹）
                    Timber.d("📁 [upsertFolderFromServer] 文件夹已标记为删除，跳过creating/更新: ${existing.name}")
                    // A deleted row is left as it is, whereas createFolder replaces deleted rows.
                    return@withContext
                }
                // 本地没有 serverCreatedAt 时使用云端兜底，已有本地值时保持不变。
                val effectiveCreatedAt = existing.serverCreatedAt ?: serverCreatedAt
                // The local value wins. For example, local 1000 with server 2000 keeps 1000, and
                // local null with server 2000 stores 2000.
                dao.updateFolderFromServer(
                    groupCode = serverGroupCode,
                    uid = uid,
                    groupName = serverGroupName,
                    fileCount = serverFileCount,
                    createdAt = effectiveCreatedAt
                )
                // Only unknown group codes reach the insert below. New rows use the group code as
                // name and the server name as description, and start as SYNCED.
                return@withContext
            }
            // 创建新文件夹
            dao.insertFolder(
                FolderEntity(
                    name = serverGroupCode,
                    familyGroup = "server",
                    uid = uid,
                    description = serverGroupName,
                    serverGroupCode = serverGroupCode,
                    serverCreatedAt = serverCreatedAt,
                    serverFileCount = serverFileCount,
                    syncStatus = SyncStatus.SYNCED
                )
            )
        }
    }

    // ✅ 对账：服务器不再返回的文件夹标记为不一致而非物理删除（保留 pending 状态避免误删本地草稿）
    suspend fun reconcileFoldersRemovedOnServer(uid: Int, serverGroupCodes: Set<String>) {
        withContext(Dispatchers.IO) {
            val fallbackAliases = getFolder0FallbackAliases()
            val localFolders = dao.getAllFolders(uid)
            localFolders.forEach { folder ->
                val normalizedName = folder.name.trim().lowercase()
                // Reserved names and fallback aliases are never flagged. Note that lowercase()
                // here uses the default locale, unlike createFolder.
                if (normalizedName == "__all__" || normalizedName == "未分类" || normalizedName in fallbackAliases) return@forEach
                val groupCode = folder.serverGroupCode
                // Folders with no group code have never been linked to the server, so they are
                // skipped.
                if (groupCode.isNullOrBlank()) return@forEach
                // For example, with server codes {"a","b"}, a local folder coded "c" gets
                // SYNC_ERROR and "server_folder_missing", while one coded "a" is left unchanged.
                // This method only sets errors and never clears them.
                if (!serverGroupCodes.contains(groupCode)) {
                    // 服务器不再返回：标记为不一致（SyncError），不物理删除，避免误删 pending 上传草稿
                    dao.updateFolderSyncError(folder.name, uid, SyncStatus.SYNC_ERROR, "server_folder_missing")
                }
            }
        }
    }
}
