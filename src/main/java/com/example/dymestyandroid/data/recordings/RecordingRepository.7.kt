/*
 * Wraps RecordingDao so that suspend reads run on Dispatchers.IO, turning DAO row lists into maps
 * keyed by folder name. A Flow variant applies the same mapping each time the DAO emits. Badge
 * counts combine these local counts with the server's fileCount. Folder sync and group-name lookup
 * hand off to step functions, passing this repository so they can reach the same dao. Inserting a
 * recording first makes sure its folders exist.
 */
package com.example.dymestyandroid.data.recordings

import com.example.dymestyandroid.storage.FolderLocalMutations
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import timber.log.Timber

class RecordingRepository(
    internal val dao: RecordingDao
) {

    companion object {
    }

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
            syncFoldersFromServerStep(uid, this@RecordingRepository, pageSize)
        }

    /**
     * 解析服务端时间字串为 epoch millis。
     * 逻辑：纯数字按秒/毫秒处理，否则按 ISO-8601 解析；失败返回 null。
     */
    private fun parseServerTimeToMillis(raw: String?): Long? {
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
        findOrCreateFolderByGroupNameStep(userGroupCode, groupName, this@RecordingRepository, uid)
    }
}
