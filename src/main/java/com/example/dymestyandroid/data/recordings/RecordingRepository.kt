/*
 * Keeps per-user recording folders in the database through the DAO, running every call on the IO
 * dispatcher; ensureSystemFolders creates the default folder, normalizes it, then deletes
 * placeholder rows and reports that count as a Result.
 */
package com.example.dymestyandroid.data.recordings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import com.example.dymestyandroid.api.RecordingTopicDirectoryChapter
import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.api.TopicDirectoryCache
import com.example.dymestyandroid.api.TopicDirectoryCodec
import com.example.dymestyandroid.storage.RecordingSummaryCache
import com.example.dymestyandroid.summary.SummaryMindMapCodec
import com.example.dymestyandroid.api.Segment
import com.example.dymestyandroid.storage.FolderLocalMutations
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RecordingRepository(context: Context) {
    /**
     * Stores the application context, not the caller's, because RecordingSummaryCache calls use it
     * for the life of the repository.
     */
    private val appContext = context.applicationContext

  // 本地DAO
    internal val dao = AppDatabase.get(context).recordingDao()

    companion object {
        const val DEFAULT_FOLDER = "Default"
        // One upsertFromCloud at a time in the process: two syncs (the recordings tab, a folder
        // page) must not both find no row for an operationId and both insert it.
        private val cloudUpsertLock = kotlinx.coroutines.sync.Mutex()
    }

    /**
     * Trims and ignores case, so " default " matches; a null name yields false.
     */
    internal fun isDefaultLike(name: String?): Boolean = name?.trim()?.equals("Default", ignoreCase = true) == true

    /** Lower-case names that stand for folder 0, the default folder (see [isDefaultLike]). */
    private fun getFolder0FallbackAliases(): Set<String> = setOf(DEFAULT_FOLDER.lowercase(java.util.Locale.ROOT))

    suspend fun ensureSystemFolders(uid: Int): Result<Int> = withContext(Dispatchers.IO) {
        ensureFolder(uid, DEFAULT_FOLDER)
        normalizeDefaultFolders(uid)
        // A DAO failure here is captured in the returned Result instead of being thrown to the
        // caller.
        runCatching { dao.deleteLegacyBridgeMergePlaceholders() }
    }

    suspend fun deleteLegacyBridgeMergePlaceholders(): Int = withContext(Dispatchers.IO) {
        dao.deleteLegacyBridgeMergePlaceholders()
    }

    suspend fun ensureFolder(uid: Int, name: String = DEFAULT_FOLDER) = withContext(Dispatchers.IO) {
        // Any spelling of the default folder name is stored under the canonical name
        val storedName = if (isDefaultLike(name)) DEFAULT_FOLDER else name
        val existing = dao.getFolder(storedName, uid)
        // Inserts only when no folder with that name exists for this uid, so repeated calls add no
        // duplicate.
        if (existing == null) {
            dao.insertFolder(FolderEntity(name = storedName, uid = uid))
        }
        if (isDefaultLike(storedName)) normalizeDefaultFolders(uid)
    }

    /*
     * Runs folder and recording writes for one uid on the IO dispatcher through the DAO.
     * normalizeDefaultFolders merges every folder that isDefaultLike accepts into one row named
     * "Default", moving recordings before it deletes the old rows. insertInitial calls
     * ensureSystemFolders and ensureFolder before it inserts the recording row.
     */


    /**
     * Example: if "Default" and "Recording" both match, "Default" is kept, and only "Recording"
     * has its recordings moved before it is deleted.
     */
    suspend fun normalizeDefaultFolders(uid: Int) = withContext(Dispatchers.IO) {
        val folders = dao.getAllFolders(uid)
        val aliases = folders.filter { isDefaultLike(it.name) }
        if (aliases.size <= 1) {
            // If only one alternative exists (e.g., Recording), rename it to Default in-place
            val single = aliases.firstOrNull() ?: return@withContext
            if (single.name == "Default") return@withContext
            // If a soft-deleted Default exists, hard-delete it
            val existingDefault = dao.getFolder("Default", uid)
            if (existingDefault != null && existingDefault.isMarkedDeleted) {
                dao.deleteFolder("Default", uid)
            }
            // Insert the renamed row first, then move its recordings to it, then delete the old row
            dao.insertFolder(single.copy(name = "Default", isMarkedDeleted = false))
            // Moving after the insert means a "Default" row already exists before any recording is
            // reassigned to it.
            dao.moveFolder(uid, single.name, "Default")
            dao.deleteFolder(single.name, uid)
            return@withContext
        }
        // Multiple alternates exist (e.g., Default and Recording) -> canonicalize to Default
        // Promote the existing Default as canonical; if missing, take the first alternative as canonical
        val keeper = aliases.firstOrNull { it.name == "Default" } ?: aliases.first()
        // If a soft-deleted Default exists, hard-delete it
        if (keeper.name != "Default") {
            val existingDefault = dao.getFolder("Default", uid)
            if (existingDefault != null && existingDefault.isMarkedDeleted) {
                dao.deleteFolder("Default", uid)
            }
            // Insert canonical row first
            dao.insertFolder(keeper.copy(name = "Default", isMarkedDeleted = false))
        }
        // Reassign all non-canonical folders' recordings to canonical and delete those folders
        aliases.forEach { f ->
            if (f.name != "Default") {
                // When the keeper was renamed, its old name is not "Default", so this loop also
                // moves its recordings and deletes its old row.
                dao.moveFolder(uid, f.name, "Default")
                dao.deleteFolder(f.name, uid)
            }
        }
    }

    suspend fun insertInitial(
        uid: Int,
        folder: String = "Default",
        fileName: String,
        filePath: String,
        language: String,
        skipPostSummaryAutoTitle: Boolean = false
    ): Long = withContext(Dispatchers.IO) {
        // Ensure base default folders exist before first recording creation.
        ensureSystemFolders(uid)
        // Also ensure the explicit target folder exists.
        ensureFolder(uid, folder)
        // fileName fills both the file name and the title, and the Long from insertRecording is
        // returned to the caller.
        dao.insertRecording(
            RecordingEntity(
                uid = uid,
                folderName = folder,
                fileName = fileName,
                filePath = filePath,
                originalName = null,
                language = language,
                title = fileName,
                skipPostSummaryAutoTitle = skipPostSummaryAutoTitle
            )
        )
    }

    /*
     * Runs every recording read and write on the IO dispatcher by wrapping one DAO call per method.
     * Results pass through unchanged, except the rename check, which reduces an entity to a flag, and
     * listing, which first attempts a cleanup delete.
     */

    suspend fun updateText(id: Long, text: String): Unit = withContext(Dispatchers.IO) { dao.updateText(id, text) }

    suspend fun updateTitle(id: Long, title: String): Unit = withContext(Dispatchers.IO) { dao.updateTitle(id, title) }

    suspend fun updateFileMeta(id: Long, fileName: String, filePath: String, isRenamed: Boolean): Unit = withContext(Dispatchers.IO) { dao.updateFileMeta(id, fileName, filePath, isRenamed) }

    suspend fun updateFileMetaByOperationId(uid: Int, operationId: String, fileName: String, filePath: String): Unit = withContext(Dispatchers.IO) { dao.updateFileMetaByOperationId(uid, operationId, fileName, filePath) }

    /**
     * The same fileName is passed twice, once as the value written and again as the DAO call's
     * last argument.
     */
    suspend fun updateFileMetaByFileNameIfEmpty(uid: Int, fileName: String, filePath: String): Unit = withContext(Dispatchers.IO) { dao.updateFileMetaByFileNameIfEmpty(uid, fileName, filePath, fileName) }

    suspend fun markAutoSmartRenameDone(id: Long): Unit = withContext(Dispatchers.IO) { dao.markAutoSmartRenameDone(id) }

    suspend fun hasAutoSmartRenameDone(id: Long): Boolean = withContext(Dispatchers.IO) {
        // A missing row gives null, which is not equal to true, so an absent recording reports
        // false.
        dao.getRecordingById(id)?.autoSmartRenameDone == true
    }

    suspend fun updateRecording(entity: RecordingEntity): Unit = withContext(Dispatchers.IO) { dao.updateRecording(entity) }

    suspend fun getById(id: Long): RecordingEntity? = withContext(Dispatchers.IO) { dao.getRecordingById(id) }

    suspend fun listAll(uid: Int): List<RecordingEntity> = withContext(Dispatchers.IO) {
        // Cleanup failures are ignored so listing still works
        runCatching { dao.deleteLegacyBridgeMergePlaceholders() }
        // Cleanup runs first, so rows it deletes are absent from the returned list.
        dao.listAll(uid)
    }

    /*
     * Wraps RecordingDao in suspend functions that run every database call on Dispatchers.IO, and
     * manages the folders that hold recordings for a uid. Folders arrive from three places: user input
     * through createFolder, a ready entity through createFolderFromEntity, and server listings through
     * upsertFolderFromServer. Each of these looks for an existing row first. Local lookups go by name
     * and uid, and server lookups go by serverGroupCode and uid. A server sync upserts each returned
     * group, then passes the full set of codes to reconcileFoldersRemovedOnServer, which flags local
     * folders the server no longer returns.
     */
    /**
     * Holds no cache, so every call reads the current database state through the dao.
     */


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
                        uid = uid,
                        serverCreatedAt = null
                    )
                // An existing timestamp is kept, and only a missing one is stamped with the
                // current time.
                val finalDefaultFolder = if (defaultFolder.serverCreatedAt == null) {
                    defaultFolder.copy(serverCreatedAt = System.currentTimeMillis())
                } else {
                    defaultFolder
                }
                dao.insertFolder(finalDefaultFolder)
                // Runs after the Default row is written, then returns, so no folder named after
                // the alias itself is ever created.
                normalizeDefaultFolders(uid)
                return@withContext
            }
            // ✅ 检查是否已存在（包括已删除的）
            val existing = dao.getFolder(n, uid)
            // A live folder with this name makes the call a no-op, so repeated calls are
            // idempotent.
            if (existing != null && !existing.isMarkedDeleted) {
                // 已存在且未删除，不需要重新创建
                return@withContext
            }
            
            if (existing != null && existing.isMarkedDeleted) {
                // 已删除，先删除记录，再重新创建（或恢复）
                Timber.d("📁 [createFolder] 找到已删除的文件夹，删除记录后重新创建: $n")
                // The deleted row is removed rather than restored, so the new row starts with a
                // fresh timestamp.
                dao.deleteFolder(n, uid)
            }
            
            // 创建新文件夹
            dao.insertFolder(
                FolderEntity(
                    name = n,
                    uid = uid,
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
                if (existing.isMarkedDeleted) {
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
        groupCode: String?,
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

    /**
     * Wraps each recording read and write in withContext(Dispatchers.IO), so callers may suspend from
     * the main thread.
     */

    suspend fun saveSummary(id: Long, summary: String?) =
        withContext(Dispatchers.IO) {
            dao.updateSummary(id, summary.orEmpty())
        }

    suspend fun saveSummaryMindMap(id: Long, mindMap: SummaryMindMap?) =
        withContext(Dispatchers.IO) {
            // A null mind map writes null to the column. Otherwise the map is stored in the form
            // returned by SummaryMindMapCodec.encode.
            dao.updateSummaryMindMap(
                id,
                mindMap?.let { SummaryMindMapCodec.encode(it) },
            )
        }

    suspend fun clearSummaryMindMap(id: Long) =
        withContext(Dispatchers.IO) {
            dao.updateSummaryMindMap(id, null)
        }

    suspend fun getSummaryMindMap(id: Long): SummaryMindMap? =
        withContext(Dispatchers.IO) {
            // A missing recording passes null to the decoder.
            SummaryMindMapCodec.decode(dao.getRecordingById(id)?.summaryMindMap)
        }

    /** 統一寫入章節目錄狀態與內容；空白狀態存為 null。 */
    suspend fun saveTopicDirectory(
        id: Long,
        status: String?,
        chapters: List<RecordingTopicDirectoryChapter>,
    ) = withContext(Dispatchers.IO) {
        // Chapters are always re-encoded, even an empty list. For example, status "  ready " is
        // stored as "ready".
        dao.updateTopicDirectory(
            id = id,
            status = status?.trim()?.takeIf { it.isNotEmpty() },
            chaptersJson = TopicDirectoryCodec.encodeChapters(chapters),
        )
    }

    suspend fun getTopicDirectoryCache(id: Long) =
        withContext(Dispatchers.IO) {
            // If no row exists, both fields are built from null.
            val entity = dao.getRecordingById(id)
            TopicDirectoryCache(
                status = entity?.topicDirectoryStatus,
                chapters = TopicDirectoryCodec.decodeChapters(entity?.topicDirectoryChapters),
            )
        }

    suspend fun saveSummaryWithTemplateCache(
        id: Long,
        templateId: Int,
        summary: String,
    ) = withContext(Dispatchers.IO) {
        // The database summary is overwritten first, unconditionally, so a blank summary still
        // replaces the stored one.
        dao.updateSummary(id, summary)
        // 空白摘要不寫入模板快取
        if (summary.isNotBlank()) {
            RecordingSummaryCache.save(appContext, id, templateId, summary)
        }
    }

    /** 回傳該模板快取的摘要；預設模板（0）沒有快取時改讀資料庫中的摘要；皆為空白時回 null。 */
    suspend fun loadSummaryForTemplate(
        id: Long,
        templateId: Int,
    ): String? = withContext(Dispatchers.IO) {
        // A cached value that trims to empty counts as a miss. For example, "  " falls through,
        // while " A " returns "A".
        RecordingSummaryCache.load(appContext, id, templateId)?.trim()?.takeIf { it.isNotBlank() }?.let {
            return@withContext it
        }
        if (templateId != 0) return@withContext null
        dao.getRecordingById(id)?.summary?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * The language is stored as given, with no trimming, unlike the topic status.
     */
    suspend fun saveLanguage(id: Long, language: String) =
        withContext(Dispatchers.IO) {
            dao.updateLanguage(id, language)
        }

    suspend fun saveDurationMs(id: Long, durationMs: Long) =
        withContext(Dispatchers.IO) {
            dao.updateDurationMs(id, durationMs)
        }

    /*
     * Wraps the recording DAO so every recording and folder read or write runs on the IO dispatcher
     * and can be awaited from any coroutine. Per-recording methods each forward to one DAO call.
     * Folder methods chain several DAO calls in a fixed order and mark the folders they touch as
     * PENDING sync.
     */

  /**
   * 更新录音的操作 ID
   *
   * @param id 录音 ID
   * @param operationId 操作 ID
   */
  suspend fun updateOperationId(
      id: Long,
      operationId: String,
  ) {
    // The DAO is called inside Dispatchers.IO, so callers on the main thread do not block on the
    // database.
    withContext(Dispatchers.IO) {
      dao.updateOperationId(id, operationId)
    }
  }

  /**
   * 更新录音的同步状态
   *
   * @param id 录音 ID
   * @param status 同步状态
   */
  suspend fun updateSyncStatus(
      id: Long,
      status: SyncStatus,
  ) {
    withContext(Dispatchers.IO) {
      dao.updateRecordingSyncStatus(id, status)
    }
  }

  /**
   * 保存转录分段信息
   *
   * @param id 录音 ID
   * @param segments 转录分段列表
   */
  suspend fun saveTranscribeSegments(
      id: Long,
      segments: List<Segment>,
  ) {
    withContext(Dispatchers.IO) {
      dao.updateTranscribeSegments(id, segments)
    }
  }

  /**
   * 获取录音的操作 ID
   *
   * @param id 录音 ID
   * @return 操作 ID，如果不存在则返回 null
   */
  suspend fun getOperationId(id: Long): String? {
    return withContext(Dispatchers.IO) {
      dao.getOperationId(id)
    }
  }

  /**
   * 根据 ID 删除录音
   *
   * @param id 录音 ID
   * @return 受影响的行数
   */
  suspend fun deleteById(id: Long): Int {
    val r =
        withContext(Dispatchers.IO) {
          dao.deleteById(id)
        }
    return r
  }

  /**
   * 将录音移动到文件夹
   *
   * @param id 录音 ID
   * @param folder 目标文件夹名称
   */
  suspend fun moveToFolder(
      id: Long,
      folder: String,
  ): Int {
    // Returns the DAO's result for the folder update unchanged.
    return withContext(Dispatchers.IO) { dao.updateFolder(id, folder) }
  }

  /**
   * 批量将录音移动到文件夹
   */
  suspend fun moveToFolderBatch(
      ids: Collection<Long>,
      folder: String,
  ) =
      withContext(Dispatchers.IO) {
        // An empty collection returns before any DAO call, so folder counts are not refreshed
        // either.
        if (ids.isEmpty()) return@withContext
        ids.forEach { id -> dao.updateFolder(id, folder) }
        // Counts are refreshed only after every id has been moved, so they reflect the final
        // assignment.
        refreshFolderFileCountsFromLocal(ids, folder)
      }

  /** Recounts the target folder of moved recordings (uid taken from the first moved row). */
  private suspend fun refreshFolderFileCountsFromLocal(ids: Collection<Long>, folder: String) {
    val uid = ids.firstNotNullOfOrNull { dao.getRecordingById(it)?.uid } ?: return
    dao.updateFolderFileCount(folder, uid, dao.countInFolder(uid, folder).toLong())
  }

  /**
   * 按本地录音数量写入文件夹的 file_count
   */
  suspend fun syncFolderFileCountsFromLocal(
      uid: Int,
      folderNames: Collection<String>,
  ) {
    withContext(Dispatchers.IO) {
      for (fn in folderNames) {
        // Names with no folder row are skipped, so a count is never written for a folder that does
        // not exist.
        getFolder(fn, uid) ?: continue
        val actual = dao.countInFolder(uid, fn)
        // The count is clamped at zero. For example, 3 local recordings write 3, while 0 or a
        // negative result writes 0.
        if (actual <= 0) {
          dao.updateFolderFileCount(fn, uid, 0L)
        } else {
          dao.updateFolderFileCount(fn, uid, actual.toLong())
        }
      }
    }
  }

  /**
   * 重命名文件夹
   *
   * @param oldName 旧文件夹名称
   * @param newName 新文件夹名称
   */
  suspend fun updateFolderName(
      uid: Int,
      oldName: String,
      newName: String,
  ) {
    withContext(Dispatchers.IO) {
      val oldFolder = dao.getFolder(oldName, uid) ?: return@withContext
      // Renaming a folder to its own name changes nothing and is not treated as a conflict.
      if (newName == oldName) return@withContext

      val existingNewFolder = dao.getFolder(newName, uid)
      // A live folder already using the new name rejects the rename with the
      // FOLDER_NAME_ALREADY_EXISTS code.
      if (existingNewFolder != null && !existingNewFolder.isMarkedDeleted) {
        Timber.tag("RecordingRepository").d("📁 重命名被拒绝：已存在相同名称的文件夹: $newName")
        throw IllegalStateException("FOLDER_NAME_ALREADY_EXISTS")
      }
      // A soft-deleted folder under the new name is removed first, so the copied row takes that
      // name.
      if (existingNewFolder != null) {
        Timber.tag("RecordingRepository").d("📁 重命名时新名称对应已删除文件夹，先删除: $newName")
        dao.deleteFolder(newName, uid)
      }

      // The copy keeps the old folder's star, group, sync times, error and file count, but is
      // PENDING and not marked deleted.
      val newFolder =
          FolderEntity(
              newName,
              uid,
              oldFolder.isStarred,
              oldFolder.groupCode,
              SyncStatus.PENDING,
              oldFolder.lastSyncTime,
              oldFolder.serverUpdatedAt,
              oldFolder.serverCreatedAt,
              oldFolder.syncError,
              false,
              oldFolder.fileCount,
          )
      // The new row is inserted before recordings move and before the old row is deleted, so
      // recordings are never left pointing at a missing folder.
      dao.insertFolder(newFolder)
      dao.moveFolder(uid, oldName, newName)
      dao.deleteFolder(oldName, uid)
    }
  }

  /**
   * 删除文件夹
   *
   * @param name 文件夹名称
   */
  suspend fun deleteFolder(
      uid: Int,
      name: String,
  ) {
    withContext(Dispatchers.IO) {
      val oldFolder = getFolder(name, uid) ?: return@withContext
      // Same copy as in a rename, but under the old name and with the deleted flag set to true.
      val newFolder =
          FolderEntity(
              oldFolder.name,
              uid,
              oldFolder.isStarred,
              oldFolder.groupCode,
              SyncStatus.PENDING,
              oldFolder.lastSyncTime,
              oldFolder.serverUpdatedAt,
              oldFolder.serverCreatedAt,
              oldFolder.syncError,
              true,
              oldFolder.fileCount,
          )
      dao.insertFolder(newFolder)
      // Recordings in the deleted folder are reassigned to the default folder.
      ensureFolder(uid, DEFAULT_FOLDER)
      dao.moveFolder(uid, name, DEFAULT_FOLDER)
      dao.deleteFolder(name, uid)
    }
  }

  /**
   * 获取文件夹中的录音数量
   *
   * @param name 文件夹名称
   * @return 录音数量
   */
  suspend fun countInFolder(
      uid: Int,
      name: String,
  ): Int {
    // Counts recordings through the DAO for this uid and folder name.
    return withContext(Dispatchers.IO) { dao.countInFolder(uid, name) }
  }

    /*
     * Wraps RecordingDao so that suspend reads run on Dispatchers.IO, turning DAO row lists into maps
     * keyed by folder name. A Flow variant applies the same mapping each time the DAO emits. Badge
     * counts combine these local counts with the server's fileCount. Folder sync and group-name lookup
     * hand off to step functions, passing this repository so they can reach the same dao. Inserting a
     * recording first makes sure its folders exist.
     */

    // ====== 统计工具 ======
    suspend fun countAllFolders(uid: Int): Map<String, Int> = withContext(Dispatchers.IO) {
        // If two rows share a name, associate keeps the count from the later row.
        dao.countsByFolder(uid).associate { it.name to it.cnt }
    }

    fun badgeCountForFolder(uid: Int, folder: FolderEntity, localCounts: Map<String, Int>): Int {
        val localCount = localCounts[folder.name] ?: 0
        // The Long server count is clamped into Int range, so a negative count becomes 0 and
        // 3_000_000_000 becomes Int.MAX_VALUE.
        val serverCount = folder.fileCount.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        // 根据文件夹类型决定使用哪个计数源
        return if (FolderLocalMutations.shouldPreferLocalRecordingFolderCount(uid, folder.name)) {
            // 优先本地计数的文件夹：使用本地计数
            localCount
        } else {
            // 普通文件夹：取本地与服务器计数的较大值
            maxOf(localCount, serverCount)
        }
    }

    /**
     * 从服务器分页同步文件夹。
     */
    suspend fun syncFoldersFromServer(uid: Int, pageSize: Int = 20): SyncFoldersFromServerResult =
        withContext(Dispatchers.IO) {
            // Runs on IO, and the step receives this repository rather than only the dao.
            SyncFoldersFromServerTask(uid, this@RecordingRepository, pageSize).run()
        }

    /**
     * 解析服务端时间字串为 epoch millis。
     * 逻辑：纯数字按秒/毫秒处理，否则按 ISO-8601 解析；失败返回 null。
     */
    internal fun parseServerTimeToMillis(raw: String?): Long? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        return try {
            // 纯数字（秒或毫秒）优先按数字处理
            if (s.all { it.isDigit() }) {
                val num = s.toLong()
                // Length decides the unit: 10 digits are seconds and 13 are millis, so
                // "1700000000" becomes 1700000000000. Any other length under 10^12 is treated as
                // seconds.
                val ms = if (s.length == 10) num * 1000L else if (s.length == 13) num else {
                    // 若不确定，小于 10^12 视为秒，否则视为毫秒
                    if (num < 1_000_000_000_000L) num * 1000L else num
                }
                return ms
            }
            // 按 ISO 解析，例如 yyyy-MM-ddTHH:mm:ss(Z) 格式
            val iso = runCatching { Instant.parse(s) }.getOrNull()
            iso?.toEpochMilli()
        } catch (_: Throwable) { null }
    }

    /**
     * 读取每个文件夹的服务端 created_at（epoch millis）。
     */
    suspend fun folderCreatedAtByFolder(uid: Int): Map<String, Long> = withContext(Dispatchers.IO) {
        val list = dao.serverCreatedAtByFolderRows(uid)
        val map = list.associate { it.name to it.createdMs }
        Timber.tag("RecordingRepository").d("📤 folderCreatedAtByFolder结果: uid=$uid, map=$map")
        map
    }

    /**
     * 读取各文件夹内最新的创建时间（epoch millis）。
     */
    suspend fun latestCreatedAtByFolder(uid: Int): Map<String, Long> = withContext(Dispatchers.IO) {
        dao.latestCreatedAtByFolderRows(uid).associate { it.name to it.latestMs }
    }

    /**
     * Emits a fresh name-to-count map on every DAO emission, with no IO switch because the mapping
     * is cheap.
     */
    fun countAllFoldersFlow(uid:Int): Flow<Map<String, Int>> =
        dao.countsByFolderFlow(uid).map { rows -> rows.associate { it.name to it.cnt } }

    suspend fun findByOperationId(uid:Int, opId: String) =
        withContext(Dispatchers.IO) { dao.findByOperationId(uid, opId) }

    suspend fun findByFilePath(uid:Int, filePath: String) =
        withContext(Dispatchers.IO) { dao.findByFilePath(uid, filePath) }

    suspend fun insertRecordingEntity(entity: RecordingEntity): Long =
        withContext(Dispatchers.IO) {
            // System folders and the recording's own folder are ensured before the insert, and the
            // DAO insert result is returned.
            ensureSystemFolders(entity.uid)
            ensureFolder(entity.uid, entity.folderName)
            dao.insertRecording(entity)
        }

    private fun deriveDisplayName(fileNameOrPath: String?): String {
        if (!fileNameOrPath.isNullOrBlank()) {
            // Strips both slash styles, so "a/b\rec.m4a" gives "rec". dot > 0 keeps a name like
            // ".m4a" whole.
            val base = fileNameOrPath.substringAfterLast('/').substringAfterLast('\\')
            val dot = base.lastIndexOf('.')
            return if (dot > 0) base.substring(0, dot) else base
        }
        // 无有效文件名时使用默认标题
        return "Cloud Recording"
    }

    /**
     * 根据服务器返回的分组名/分组码查找或创建本地文件夹，返回文件夹名称。
     */
    suspend fun findOrCreateFolderByGroupName(groupName: String?, userGroupCode: String?, uid: Int): String = withContext(Dispatchers.IO) {
        // The step takes userGroupCode before groupName, the reverse of this method's parameter
        // order.
        FindOrCreateFolderByGroupNameAction(userGroupCode, groupName, this@RecordingRepository, uid)()
    }

    /*
     * Merges one cloud recording into the local Room store. It matches rows only by uid and
     * operationId. It derives a display name from the cloud file name and resolves a local folder from
     * the group name or the group code. It then either inserts a new RecordingEntity or patches the
     * existing row. For an existing row, the name, folder and duration are each written through their
     * own DAO update, and only when that update's condition holds, so user renames, local files and
     * pending local moves are respected.
     */
    // This excerpt holds the cloud-sync upsert of RecordingRepository. It works out the
    // display name and target folder for a synced recording, writes the changes that are
    // needed, and keeps or overwrites local names depending on the local state.
    // Members of the class used here and declared elsewhere:
    // private fun deriveDisplayName(fileNameOrPath: String): String
    // suspend fun findOrCreateFolderByGroupName(groupName: String?, userGroupCode: String?, uid: Int): String


    /**
     * 将云端返回的记录 upsert 到本地 Room 数据库。
     *
     * 只按 operationId 匹配本地记录；找不到时插入新记录。
     *
     * @param uid 用户ID
     * @param opId 服务端 operationId（匹配键）
     * @param fileName 云端文件名（用于派生显示名称）
     * @param createdAtMs 录音时间戳（epoch millis）
     * @param targetFolderIfNew 未使用
     * @param userGroupCode 服务端组代码（可为空）
     * @param groupName 服务端组名称（可为空）
     * @param preferLocalFolderForExisting 为 true 时已有记录保持本地 folderName
     * @param durationMs 云端时长（毫秒，<= 0 视为无效）
     */
    suspend fun upsertFromCloud(
        uid: Int,
        opId: String,
        fileName: String,
        createdAtMs: Long,
        targetFolderIfNew: String? = null,
        userGroupCode: String?,
        groupName: String?,
        preferLocalFolderForExisting: Boolean,
        durationMs: Long? = null
    ) = cloudUpsertLock.withLock { withContext(Dispatchers.IO) {
            // 生成显示名称（用于展示）
            val computedDisplayName = deriveDisplayName(fileName)

            // 只使用 operationId 匹配，找不到则创建新记录
            val existing = dao.findByOperationId(uid, opId)

            // Non-positive durations become null, so a cloud value of 0 or -5 is never inserted or
            // written over a local duration, while 12000 passes through unchanged.
            val safeDurationMs = durationMs?.takeIf { it > 0 }

            /*
             * 确定本地 folderName：
             * 1) groupName 非空 -> findOrCreateFolderByGroupName(groupName, userGroupCode)
             * 2) groupName 为空且 userGroupCode 非空 -> getFolderByGroupCode 找已有，否则按 userGroupCode 查找/创建
             * 3) 两者都为空 -> findOrCreateFolderByGroupName(null, null)
             */
            val targetFolderWithOverride = when {
                // isNullOrBlank treats a whitespace-only groupName like null, so groupName " "
                // with code "A1" takes the group-code path instead of resolving a folder by a
                // blank name.
                groupName.isNullOrBlank() -> {
                    if (!userGroupCode.isNullOrBlank()) {
                        // A folder already linked to this code for this uid wins;
                        // findOrCreateFolderByGroupName is asked to resolve by code alone only
                        // when the DAO returns null.
                        val folder = dao.getFolderByGroupCode(userGroupCode, uid)
                        folder?.name ?: findOrCreateFolderByGroupName(null, userGroupCode, uid)
                    } else {
                        findOrCreateFolderByGroupName(null, null, uid)
                    }
                }
                else -> findOrCreateFolderByGroupName(groupName, userGroupCode, uid)
            }
            // The folder is resolved before the insert-or-update split because both paths use it;
            // for an existing row it is only a candidate that shouldUpdateFolder checks below.
            Timber.tag("RecordingRepository").d("📄 upsertFromCloud: fileName=${fileName}, userGroupCode=${userGroupCode}, groupName=${groupName} -> targetFolder=${targetFolderWithOverride}")

            if (existing == null) {
                // New rows get an empty filePath, which the later checks read as "no local file".
                // The derived name becomes fileName, and the raw cloud name is kept as
                // originalName.
                val inserted = RecordingEntity(
                    uid = uid,
                    folderName = targetFolderWithOverride,
                    fileName = computedDisplayName,
                    filePath = "",
                    originalName = fileName,
                    text = null,
                    createdAt = createdAtMs,
                    operationId = opId,
                    durationMs = safeDurationMs,
                )
                dao.insertRecording(inserted)
            } else {
                // A record flagged isRenamed never has its name touched here, but the folder and
                // duration checks after this block still run for it.
                if (!existing.isRenamed) {
                    // autoSmartRenameDone=true 但 title 缺失的异常状态
                    val isAutoSmartRenameInconsistent = existing.autoSmartRenameDone && existing.title.isNullOrBlank() && !existing.isRenamed
                    // The skip flag only counts as a server-renamed event when a local file path
                    // is also present.
                    val isServerRenamedEvent = existing.skipPostSummaryAutoTitle && existing.filePath.isNotBlank()
                    // 本地已有录音文件时保留本地 fileName：
                    // - skipPostSummaryAutoTitle=true；
                    // - 或尚未自动智能重命名且 title 为空；
                    // - 或处于上述异常状态。
                    val preserveLocalIncludingServerRenamedButTitleMissing = isServerRenamedEvent ||
                        (existing.filePath.isNotBlank() && !existing.skipPostSummaryAutoTitle &&
                            !existing.autoSmartRenameDone && existing.title.isNullOrBlank()) ||
                        (existing.filePath.isNotBlank() && !existing.skipPostSummaryAutoTitle && isAutoSmartRenameInconsistent)

                    // Taken together, the three conditions reduce to this: filePath is not blank
                    // and either skipPostSummaryAutoTitle is set or title is blank, whatever
                    // autoSmartRenameDone says. For example, filePath set, skip false and title
                    // "Meeting" falls through to the overwrite branch.
                    if (preserveLocalIncludingServerRenamedButTitleMissing) {
                        Timber.tag("RecordingRepository")
                            .d(
                                "%s",
                                "📝 本地已有文件且不应被云端 filename 覆盖：" +
                                    "同步保留列表 fileName opId=${opId} keep=${existing.fileName} cloudDisplay=$computedDisplayName " +
                                    "skipPostSummaryAutoTitle=${existing.skipPostSummaryAutoTitle} autoSmartRenameDone=${existing.autoSmartRenameDone} " +
                                    "titleBlank=${existing.title.isNullOrBlank()} inconsistentAutoDoneState=$isAutoSmartRenameInconsistent"
                            )
                        Timber.tag("TitleFlowDiag").i(
                            "%s",
                            "case=cloud_sync_preserve_local_filename opId=$opId recordId=${existing.id} " +
                                "keep=${existing.fileName} cloudDisplay=$computedDisplayName " +
                                "filePathBlank=${existing.filePath.isBlank()} isRenamed=${existing.isRenamed} " +
                                "skipPostSummaryAutoTitle=${existing.skipPostSummaryAutoTitle} " +
                                "autoSmartRenameDone=${existing.autoSmartRenameDone} " +
                                "titleBlank=${existing.title.isNullOrBlank()} " +
                                "inconsistentAutoDoneState=$isAutoSmartRenameInconsistent"
                        )
                    } else {
                        // The write is skipped when the names already match, so repeated syncs of
                        // the same cloud name cause no DAO update.
                        if (existing.fileName != computedDisplayName) {
                            Timber.tag("RecordingRepository")
                                .d(
                                    "%s",
                                    "📝 sync_overwrite_fileName_by_cloud " +
                                    "opId=${opId} old=${existing.fileName} new=${computedDisplayName} " +
                                    "isRenamed=${existing.isRenamed} " +
                                    "skipPostSummaryAutoTitle=${existing.skipPostSummaryAutoTitle} " +
                                    "filePathBlank=${existing.filePath.isBlank()}"
                                )
                            Timber.tag("TitleFlowDiag").i(
                                "%s",
                                "case=cloud_sync_overwrite_local_filename opId=$opId " +
                                    "recordId=${existing.id} old=${existing.fileName} new=$computedDisplayName " +
                                    "filePathBlank=${existing.filePath.isBlank()} isRenamed=${existing.isRenamed} " +
                                    "skipPostSummaryAutoTitle=${existing.skipPostSummaryAutoTitle} " +
                                    "autoSmartRenameDone=${existing.autoSmartRenameDone} " +
                                    "titleBlank=${existing.title.isNullOrBlank()}"
                            )
                            // 用云端显示名覆盖本地 fileName，folderName 保持不变
                            dao.updateNameAndFolder(existing.id, computedDisplayName, existing.folderName)
                        }
                        // This runs independently of the name comparison above, and only when no
                        // originalName is stored yet and the cloud supplied a non-blank file name.
                        // The existing filePath and isRenamed are passed back unchanged.
                        if (existing.originalName.isNullOrBlank() && fileName.isNotBlank()) {
                            dao.updateFileMeta(existing.id, computedDisplayName, existing.filePath, existing.isRenamed)
                        }
                    }
                } else {
                    Timber.tag("RecordingRepository")
                        .d("📝 记录已重命名，保护用户重命名: operationId=$opId, fileName=${existing.fileName}, title=${existing.title}")
                }

                // preferLocalFolderForExisting=true 时不用云端文件夹覆盖已有记录的 folderName；
                // 本地已有文件或正在本地移动的记录同样保持本地 folderName。
                val shouldUpdateFolder =
                    !preferLocalFolderForExisting &&
                        existing.filePath.isBlank() &&
                        targetFolderWithOverride != existing.folderName &&
                        !FolderLocalMutations.isPendingRecordingMove(existing.id)
                // All four conditions must hold: the flag unset, a blank filePath, a different
                // folder and no pending local move for this id. For example, a file-less row in
                // "Inbox" whose cloud folder resolves to "Work" is moved to "Work".
                if (shouldUpdateFolder) {
                    dao.updateFolder(existing.id, targetFolderWithOverride)
                }

                // durationMs 同步兜底：仅在云端时长有效且与本地不同时写入
                if (safeDurationMs != null && safeDurationMs != (existing.durationMs ?: 0L)) {
                    // A null local duration compares as 0, so any valid cloud duration fills it.
                    // An equal value skips the write, and a null safeDurationMs never clears a
                    // stored one.
                    dao.updateDurationMs(existing.id, safeDurationMs)
                }
            }
        } }

    /*
     * Reconciles a folder's file count between the local DAO and a server-reported value, with a
     * local-mutation check deciding whether the server value is considered at all.
     */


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

    data class SyncFoldersFromServerResult(val lastPageNum: Int, val syncedFolderCount: Int)

    /** The newest recordings of a user, as the recording screen's recent list reads them. */
    data class RecentRecordings(val items: List<RecordingEntity>)

    /** Up to [limit] recordings of [userId], newest first; a DAO failure comes back as a failed Result. */
    suspend fun list(limit: Int, userId: Int): Result<RecentRecordings> = withContext(Dispatchers.IO) {
        runCatching { RecentRecordings(dao.listAll(userId).take(limit)) }
    }

}
