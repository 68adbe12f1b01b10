/*
 * Wraps the recording DAO so every recording and folder read or write runs on the IO dispatcher
 * and can be awaited from any coroutine. Per-recording methods each forward to one DAO call.
 * Folder methods chain several DAO calls in a fixed order and mark the folders they touch as
 * PENDING sync.
 */
package com.example.dymestyandroid.data.recordings

import com.example.dymestyandroid.api.Segment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class RecordingRepository {
  // 本地DAO
  private val dao = AppDatabase.getInstance().recordingDao()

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
        // negative result writes 0; both cases set the status to PENDING.
        if (actual <= 0) {
          dao.setFileCount(0, fn, uid, SyncStatus.PENDING)
        } else {
          dao.setFileCount(actual, fn, uid, SyncStatus.PENDING)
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
      // Recordings in the deleted folder are reassigned to the "Unfiled" folder.
      dao.moveFolder(uid, name, "Unfiled")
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
}
