/*
 * Room data-access interface for recordings and folders, which are linked only by a recording's
 * folder_name matching a folder's name, with most queries scoped by user_id. Recordings move
 * through a sync lifecycle: insert, attach an op_id, set the sync status or last_error, then fill
 * in file metadata, text and summaries with single-column updates. Folder renames, folder deletes
 * and recording moves touch only one table each. Callers must issue the matching recordings and
 * folders calls themselves to keep folder_name values consistent.
 */
package com.example.dymestyandroid.data.recordings

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.example.dymestyandroid.api.Segment
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingDao {
    /** 写入 opId，并清空 last_error */
    @Query("UPDATE recordings SET op_id=:operationId, last_error=NULL WHERE id=:id")
    suspend fun updateOperationId(id: Long, operationId: String)

    /**
     * Returns null both when no row has this id and when the row's op_id is NULL.
     */
    @Query("SELECT op_id FROM recordings WHERE id=:id LIMIT 1")
    suspend fun getOperationId(id: Long): String?

    @Insert
    suspend fun insertRecording(entity: RecordingEntity): Long

    /**
     * Unlike insertRecording, no row id is returned.
     */
    @Insert
    suspend fun insertFolder(folder: FolderEntity)

    /**
     * Lists the user's recordings with the newest created_at first.
     */
    @Query("SELECT * FROM recordings WHERE user_id=:uid ORDER BY created_at DESC")
    suspend fun listAll(uid: Int): List<RecordingEntity>

    /**
     * Yields one row per distinct folder_name among the user's recordings; a folder with no
     * recordings produces no row at all.
     */
    @Query("SELECT folder_name AS name, MAX(created_at) AS latestMs FROM recordings WHERE user_id=:uid GROUP BY folder_name")
    suspend fun latestCreatedAtByFolderRows(uid: Int): List<FolderLatestCreatedRow>

    /**
     * Reads the folders table, not recordings, so folders with no recordings are included.
     */
    @Query("SELECT name AS folderName, server_created_at AS serverCreatedAt FROM folders WHERE uid=:uid")
    suspend fun serverCreatedAtByFolderRows(uid: Int): List<FolderServerCreatedRow>

    @Transaction
    @Query("SELECT * FROM folders WHERE uid = :uid AND (is_marked_deleted = 0 OR is_marked_deleted IS NULL) ORDER BY name ASC")
    suspend fun getAllFolders(uid: Int): List<FolderEntity>

    @Transaction
    @Query("SELECT * FROM folders WHERE name = :name AND uid=:uid LIMIT 1")
    suspend fun getFolderWithRecordings(name: String, uid: Int): FolderWithRecordings?

    @Query("SELECT folder_name AS name, COUNT(*) AS cnt FROM recordings WHERE user_id=:uid GROUP BY folder_name")
    suspend fun countsByFolder(uid: Int): List<FolderCountRow>

    /**
     * The returned Flow re-emits the full per-folder counts whenever the recordings table changes.
     */
    @Query("SELECT folder_name AS name, COUNT(*) AS cnt FROM recordings WHERE user_id=:uid GROUP BY folder_name")
    fun countsByFolderFlow(uid: Int): Flow<List<FolderCountRow>>

    /**
     * Returns null when the id does not exist.
     */
    @Query("SELECT * FROM recordings WHERE id = :id LIMIT 1")
    suspend fun getRecordingById(id: Long): RecordingEntity?

    @Query("SELECT * FROM recordings WHERE user_id=:uid AND file_path=:filePath ORDER BY id DESC LIMIT 1")
    suspend fun findByFilePath(uid: Int, filePath: String): RecordingEntity?

    @Query("SELECT * FROM recordings WHERE user_id=:uid AND op_id=:opId ORDER BY id DESC LIMIT 1")
    suspend fun findByOperationId(uid: Int, opId: String): RecordingEntity?

    // 不更新 file_path
    @Query("UPDATE recordings SET file_name=:fileName, folder_name=:folder WHERE id=:id")
    suspend fun updateNameAndFolder(id: Long, fileName: String, folder: String)

    @Query("UPDATE recordings SET text=:text WHERE id=:id")
    suspend fun updateText(id: Long, text: String)

    @Query("UPDATE recordings SET title=:title WHERE id=:id")
    suspend fun updateTitle(id: Long, title: String)

    /**
     * Sets the flag to 1 and never back, so repeated calls are harmless.
     */
    @Query("UPDATE recordings SET auto_smart_rename_done=1 WHERE id=:id")
    suspend fun markAutoSmartRenameDone(id: Long)

    @Query("UPDATE recordings SET duration_ms=:durationMs WHERE id=:id")
    suspend fun updateDurationMs(id: Long, durationMs: Long)

    /** 写入转写分段 */
    @Query("UPDATE recordings SET transcribe_segments_json=:segments WHERE id=:id")
    suspend fun updateTranscribeSegments(id: Long, segments: List<Segment>?)

    @Query("UPDATE recordings SET language=:language WHERE id=:id")
    suspend fun updateLanguage(id: Long, language: String)

    @Query("UPDATE recordings SET summary=:summary WHERE id=:id")
    suspend fun updateSummary(id: Long, summary: String)

    @Query("UPDATE recordings SET summary_mindmap_json=:json WHERE id=:id")
    suspend fun updateSummaryMindMap(id: Long, json: String?)

    /**
     * Passing a null chaptersJson stores NULL while still writing the new status.
     */
    @Query("UPDATE recordings SET topic_directory_status=:status, topic_directory_chapters_json=:chaptersJson WHERE id=:id")
    suspend fun updateTopicDirectory(id: Long, status: String?, chaptersJson: String?)

    /**
     * Returns the number of rows removed, 0 if the id was absent.
     */
    @Query("DELETE FROM recordings WHERE id=:id")
    suspend fun deleteById(id: Long): Int

    @Query("SELECT COUNT(*) FROM recordings WHERE user_id=:uid AND folder_name=:folder")
    suspend fun countInFolder(uid: Int, folder: String): Int

    @Query("DELETE FROM recordings WHERE user_id=:uid AND folder_name=:folder")
    suspend fun deleteAllInFolder(uid: Int, folder: String): Int

    /**
     * The delete has no user filter and spans every user; COALESCE treats NULL as empty, so a row
     * with file_path NULL and op_id "x" is deleted, while a row with both NULL is kept.
     */
    @Query("DELETE FROM recordings WHERE COALESCE(file_path,'')='' AND COALESCE(op_id,'')<>''")
    suspend fun deleteLegacyBridgeMergePlaceholders(): Int

    @Query("SELECT * FROM recordings WHERE user_id = :uid AND folder_name = :folder ORDER BY created_at DESC")
    suspend fun listByFolder(uid: Int, folder: String): List<RecordingEntity>

    /**
     * The default syncTime is taken at call time; passing null clears last_sync_time.
     */
    @Query("UPDATE recordings SET syncStatus = :status, last_sync_time = :syncTime WHERE id = :id")
    suspend fun updateRecordingSyncStatus(id: Long, status: SyncStatus, syncTime: Long? = System.currentTimeMillis())

    /**
     * Writes the status and error together but leaves last_sync_time unchanged.
     */
    @Query("UPDATE recordings SET syncStatus = :status, last_error = :error WHERE id = :id")
    suspend fun updateRecordingSyncError(id: Long, status: SyncStatus, error: String?)

    /**
     * The query spans all users, because no user_id condition is applied.
     */
    @Query("SELECT * FROM recordings WHERE syncStatus = :status")
    suspend fun getRecordingsBySyncStatus(status: SyncStatus): List<RecordingEntity>

    /**
     * Matches on the entity's primary key and overwrites every column with the entity's values.
     */
    @Update
    suspend fun updateRecording(entity: RecordingEntity)

    @Query("UPDATE recordings SET folder_name = :folder WHERE id = :id")
    suspend fun updateFolder(id: Long, folder: String): Int

    /**
     * Room expands the id list into the IN clause; an empty list matches nothing and returns 0.
     */
    @Query("UPDATE recordings SET folder_name = :folder WHERE id IN (:ids)")
    suspend fun updateFolderByIds(ids: List<Long>, folder: String): Int

    /**
     * Relabels every recording of the user in sourceFolder; the folders table is left as is.
     */
    @Query("UPDATE recordings SET folder_name = :targetFolder WHERE folder_name = :sourceFolder AND user_id = :uid")
    suspend fun moveFolder(uid: Int, sourceFolder: String, targetFolder: String): Int

    // ===== 文件夹相关操作 =====

    @Query("SELECT * FROM folders WHERE name = :name AND uid = :uid LIMIT 1")
    suspend fun getFolder(name: String, uid: Int): FolderEntity?

    @Query("SELECT * FROM folders WHERE group_code = :groupCode AND uid = :uid LIMIT 1")
    suspend fun getFolderByGroupCode(groupCode: String, uid: Int): FolderEntity?

    @Query("SELECT * FROM folders WHERE sync_status = :status")
    suspend fun getFoldersBySyncStatus(status: SyncStatus): List<FolderEntity>

    /**
     * Only the folder row is renamed; recordings keep their old folder_name until moveFolder
     * relabels them.
     */
    @Query("UPDATE folders SET name = :newName, sync_status = :status WHERE name = :oldName AND uid = :uid")
    suspend fun updateFolderName(oldName: String, newName: String, uid: Int, status: SyncStatus): Int

    /**
     * Removes the folder row only, while recordings whose folder_name matches it remain.
     */
    @Query("DELETE FROM folders  WHERE name = :name AND uid = :uid")
    suspend fun deleteFolder(name: String, uid: Int): Int

    // 标记为待删除 - 使用枚举类型
    @Query("UPDATE folders SET sync_status = :status WHERE name = :name AND uid = :uid")
    suspend fun markFolderAsDeleted(name: String, uid: Int, status: SyncStatus): Int

    /**
     * file_count is a stored value written here, separate from the live count that countInFolder
     * computes.
     */
    @Query("UPDATE folders SET file_count = :fileCount WHERE name = :name AND uid = :uid")
    suspend fun updateFolderFileCount(name: String, uid: Int, fileCount: Long)

    @Query("UPDATE folders SET file_count = :fileCount, server_created_at = :serverCreatedAt WHERE name = :name AND uid = :uid")
    suspend fun updateFolderServerMeta(name: String, uid: Int, fileCount: Long, serverCreatedAt: Long?)

    @Query("UPDATE folders SET sync_status = :status, sync_error = :error WHERE name = :name AND uid = :uid")
    suspend fun updateFolderSyncError(name: String, uid: Int, status: SyncStatus, error: String?)

    /**
     * A null groupCode clears group_code, because all three columns are always written.
     */
    @Query("UPDATE folders SET group_code = :groupCode, sync_status = :status, last_sync_time = :syncTime WHERE name = :name AND uid = :uid")
    suspend fun updateFolderSyncStatus(
        name: String,
        uid: Int,
        groupCode: String?,
        status: SyncStatus,
        syncTime: Long? = System.currentTimeMillis()
    )

    // — recordings —

    @Query("UPDATE recordings SET file_path = :filePath, file_name = :fileName, is_renamed = :isRenamed WHERE id = :id")
    suspend fun updateFileMeta(id: Long, fileName: String, filePath: String, isRenamed: Boolean)

    /**
     * Fills only rows whose file_path is NULL or empty: a row named "a.m4a" with no path gets the
     * new name and path, while a same-named row that already has a path is untouched; several rows
     * can match at once.
     */
    @Query("UPDATE recordings SET file_name = :setFileName, file_path = :filePath WHERE user_id = :uid AND file_name = :matchName AND COALESCE(file_path,'') = ''")
    suspend fun updateFileMetaByFileNameIfEmpty(uid: Int, setFileName: String, filePath: String, matchName: String)

    @Query("UPDATE recordings SET file_name = :fileName, file_path = :filePath WHERE user_id = :uid AND op_id = :operationId")
    suspend fun updateFileMetaByOperationId(uid: Int, operationId: String, fileName: String, filePath: String)
}
