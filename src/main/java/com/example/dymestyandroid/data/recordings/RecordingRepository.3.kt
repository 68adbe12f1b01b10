/*
 * Runs every recording read and write on the IO dispatcher by wrapping one DAO call per method.
 * Results pass through unchanged, except the rename check, which reduces an entity to a flag, and
 * listing, which first attempts a cleanup delete.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The constructor is private, so code outside the class cannot create an instance directly.
 */
class RecordingRepository private constructor(
    private val dao: RecordingDao
) {
    companion object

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

}
