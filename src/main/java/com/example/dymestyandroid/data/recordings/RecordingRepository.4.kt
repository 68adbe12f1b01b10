/*
 * Wraps RecordingDao in suspend functions that run every database call on Dispatchers.IO, and
 * manages the folders that hold recordings for a uid. Folders arrive from three places: user input
 * through createFolder, a ready entity through createFolderFromEntity, and server listings through
 * upsertFolderFromServer. Each of these looks for an existing row first. Local lookups go by name
 * and uid, and server lookups go by serverGroupCode and uid. A server sync upserts each returned
 * group, then passes the full set of codes to reconcileFoldersRemovedOnServer, which flags local
 * folders the server no longer returns.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Holds no cache, so every call reads the current database state through the dao.
 */
class RecordingRepository(private val dao: RecordingDao) {

    // 📁 获取指定文件夹下的所有录音（默认查 Default 文件夹）
    suspend fun listByFolder(uid: Int, folder: String = "Default"): List<RecordingEntity> {
        // The cleanup runs inside runCatching, so an exception there is dropped and the folder
        // query on the next line still runs.
        return withContext(Dispatchers.IO) {
            // Best-effort legacy cleanup; failures are ignored.
            runCatching { dao.deleteLegacyBridgeMergePlaceholders() }
            dao.listByFolder(uid, folder)
        }
    }

    // 📚 获取所有文件夹
    suspend fun listFolders(uid: Int): List<FolderEntity> {
        return withContext(Dispatchers.IO) {
            // Normalization runs before the read, so the returned list already reflects it.
            normalizeDefaultFolders(uid)
            dao.getAllFolders(uid)
        }
    }

    // 📁 获取文件夹详情
    suspend fun getFolder(name: String, uid: Int): FolderEntity? {
        return withContext(Dispatchers.IO) {
            // The name is trimmed here, so " Work " finds "Work".
            dao.getFolder(name.trim(), uid)
        }
    }

    // ➕ 创建文件夹
    suspend fun createFolder(uid: Int, name: String) {
        withContext(Dispatchers.IO) {
            val n = name.trim()
            // Blank names and the reserved names are ignored without any error, so callers get no
            // signal that nothing was created.
            if (n.isBlank() || n == "__ALL__" || n == "未分类") return@withContext
            val aliases = getFolder0FallbackAliases()
            // The name is lowercased with Locale.ROOT before the alias check, so the result does
            // not depend on the device locale.
            if (aliases.contains(n.lowercase(java.util.Locale.ROOT))) {
                val defaultFolder = dao.getFolder("Default", uid)
                    ?: FolderEntity(
                        name = "Default",
                        familyGroup = "family",
                        description = "我的录音",
                        serverCreatedAt = null
                    )
                // An existing timestamp is kept, and only a missing one is stamped with the
                // current time.
                val finalDefaultFolder = if (defaultFolder.serverCreatedAt == null) {
                    defaultFolder.copy(serverCreatedAt = System.currentTimeMillis())
                } else {
                    defaultFolder
                }
                dao.insert(finalDefaultFolder)
                // Runs after the Default row is written, then returns, so no folder named after
                // the alias itself is ever created.
                removeNonDefaultAliasFolders(uid)
                return@withContext
            }
            // ✅ 检查是否已存在（包括已删除的）
            val existing = dao.getFolder(n, uid)
            // A live folder with this name makes the call a no-op, so repeated calls are
            // idempotent.
            if (existing != null && !existing.isMarkedDeleted()) {
                // 已存在且未删除，不需要重新创建
                return@withContext
            }
            
            if (existing != null && existing.isMarkedDeleted()) {
                // 已删除，先删除记录，再重新创建（或恢复）
                Timber.d("📁 [createFolder] 找到已删除的文件夹，删除记录后重新创建: $n")
                // The deleted row is removed rather than restored, so the new row starts with a
                // null description and a fresh timestamp.
                dao.deleteFolder(n, uid)
            }
            
            // 创建新文件夹
            dao.insert(
                FolderEntity(
                    name = n,
                    familyGroup = "family",
                    uid = uid,
                    description = null,
                    serverCreatedAt = System.currentTimeMillis()
                )
            )
        }
    }

    // ➕ 从 FolderEntity 创建文件夹（保留原有的 serverCreatedAt）
    suspend fun createFolderFromEntity(folder: FolderEntity) {
        // Unlike createFolder, the name is used as given: it is not trimmed and not checked
        // against aliases or reserved names.
        withContext(Dispatchers.IO) {
            // ✅ 检查文件夹是否已存在
            val existing = dao.getFolder(folder.name, folder.uid)
            if (existing != null) {
                if (existing.isMarkedDeleted()) {
                    // 如果已删除，先删除文件夹记录，再插入新的
                    Timber.tag("RecordingRepository").d("📁 [createFolderFromEntity] 找到已删除的文件夹，先删除: ${folder.name}")
                    dao.deleteFolder(folder.name, folder.uid)
                } else {
                    return@withContext
                }
            }
            // ✅ 确保 serverCreatedAt 被保留
            val folderWithTimestamp = if (folder.serverCreatedAt == null) {
                // 如果原文件夹没有 serverCreatedAt，使用当前时间
                folder.copy(serverCreatedAt = System.currentTimeMillis())
            } else {
                // 保留原有的 serverCreatedAt
                folder
            }
            dao.insertFolder(folderWithTimestamp)
        }
    }

    // 📊 更新文件夹同步状态
    suspend fun updateFolderSyncStatus(
        name: String,
        uid: Int,
        groupCode: String,
        status: SyncStatus,
        syncTime: Long? = null
    ) {
        withContext(Dispatchers.IO) {
            dao.updateFolderSyncStatus(name, uid, groupCode, status, syncTime)
        }
    }

    // ❌ 更新文件夹同步错误
    suspend fun updateFolderSyncError(
        name: String,
        uid: Int,
        status: SyncStatus,
        error: String
    ) {
        withContext(Dispatchers.IO) {
            dao.updateFolderSyncError(name, uid, status, error)
        }
    }

    // 🔍 通过 groupCode 查找文件夹
    suspend fun getFolderByGroupCode(groupCode: String, uid: Int): FolderEntity? {
        return withContext(Dispatchers.IO) {
            dao.getFolderByGroupCode(groupCode, uid)
        }
    }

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
                if (existing.isMarkedDeleted()) {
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

    companion object

}
