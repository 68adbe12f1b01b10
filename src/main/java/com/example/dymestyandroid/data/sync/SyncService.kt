/*
 * Drains a Room-backed queue of pending folder and file changes and replays each change against
 * the remote API. Callers add work with enqueueOperation, which stores a SyncOperation whose
 * payload is a JSON string. syncPendingOperations polls the queue, sends each entry through
 * syncOperation to a handler chosen by its type, and emits a SyncResult for it. Handlers mark the
 * local folder or recording SYNCING, call the service, then write SYNCED, or FAILED with the error
 * text. Successful entries are deleted from the queue; failed ones have their retry count raised
 * or, once it reaches MAX_RETRY, an error stored.
 */
package com.example.dymestyandroid.data.sync

import android.content.Context

import com.example.dymestyandroid.api.ApiProvider
import com.example.dymestyandroid.api.UserFileUpdateReq
import com.example.dymestyandroid.api.UserFolderCreateReq
import com.example.dymestyandroid.api.UserFolderRemoveReq
import com.example.dymestyandroid.api.UserFolderUpdateReq
import com.example.dymestyandroid.api.handle
import com.example.dymestyandroid.data.recordings.AppDatabase
import com.example.dymestyandroid.data.recordings.EntityType
import com.example.dymestyandroid.data.recordings.RecordingRepository
import com.example.dymestyandroid.data.recordings.SyncOperation
import com.example.dymestyandroid.data.recordings.SyncOperationType
import com.example.dymestyandroid.data.recordings.SyncStatus
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import timber.log.Timber

/**
 * 后台同步服务
 * 监听同步队列并执行同步操作
 */
class SyncService(
    private val context: Context
) {
    companion object {
        private const val TAG = "SyncService"
        /**
         * Compared with the retryCount read in each batch; once an entry's count has reached this
         * value, a further failure stores its error instead of raising the count.
         */
        private const val MAX_RETRY = 3
        /**
         * Pause after a failed attempt that still has retries left, so the next entry is not sent
         * to a failing server at once.
         */
        private const val RETRY_DELAY_MS = 2000L // 重试延迟 2秒
        private const val SYNC_DELAY_MS = 500L

    }
    
    private val repo = RecordingRepository(context)
    
    /**
     * DAO for the folder and recording rows whose sync status the handlers update.
     */
    private val dao = AppDatabase.get(context).recordingDao()
    /**
     * DAO for the SyncOperation queue rows that are read, deleted, retried and counted here.
     */
    private val syncQueueDao = AppDatabase.get(context).syncQueueDao()
    
    private val service = ApiProvider.service
    
    /**
     * One Gson instance decodes every payload; the target class depends on the operation type.
     */
    private val gson = Gson()

    
    /**
     * 启动同步任务（Flow版本）
     */
    suspend fun syncPendingOperations(): Flow<SyncResult> = flow {
        // The loop never exits on its own, so the flow runs until its collector is cancelled;
        // because flow is cold, polling starts only when collection starts.
        var emitting = false
        while (true) {
            try {
                // 获取待同步的操作
                val operations = syncQueueDao.getPendingOperations(MAX_RETRY, 10)
                
                if (operations.isEmpty()) {
                    // 没有待同步操作，等待一段时间
                    kotlinx.coroutines.delay(5000)
                    // continue skips the one-second pause between batches, so an empty queue is
                    // polled every 5 s.
                    continue
                }
                
                // Entries are handled one at a time in the order returned, and a failure does not
                // stop the rest of the batch.
                for (operation in operations) {
                    val result = syncOperation(operation)
                    // The result is emitted before the queue row changes, so the collector sees
                    // every outcome even if the DAO call that follows throws.
                    emitting = true
                    emit(result)
                    emitting = false
                    
                    // Failed covers both early returns, such as a missing folder, and exceptions
                    // converted in syncOperation, so both go through the same retry bookkeeping.
                    if (result is SyncResult.Success) {
                        // 删除已成功同步的操作
                        syncQueueDao.delete(operation)
                    } else if (result is SyncResult.Failed) {
                        // 同步失败，增加重试次数
                        if (operation.retryCount >= MAX_RETRY) {
                            // 超过最大重试次数，标记为失败
                            syncQueueDao.updateError(operation.id, result.error)
                            Timber.tag(TAG).e("操作超过最大重试次数，标记为失败: ${operation.id}")
                        } else {
                            // Example: with MAX_RETRY 3, an entry read with retryCount 2 that
                            // fails is raised to 3; if a later batch returns it with count 3 and
                            // it fails again, the else-if branch above stores the error instead.
                            syncQueueDao.incrementRetryCount(operation.id)
                            kotlinx.coroutines.delay(RETRY_DELAY_MS)
                        }
                    }
                }
                
                // 批次之间稍微延迟
                kotlinx.coroutines.delay(1000)
                
            } catch (e: Exception) {
                if (emitting) throw e
                // Exceptions from the DAO calls end up here; after 5 s the loop runs
                // a fresh query, so entries the broken batch did not reach are read again.
                Timber.tag(TAG).e(e, "%s", "同步过程出错")
                kotlinx.coroutines.delay(5000)
            }
        }
    }
    
    /**
     * 执行单个同步操作
     */
    private suspend fun syncOperation(operation: SyncOperation): SyncResult = withContext(Dispatchers.IO) {
        // Handlers make DAO and network calls, so they run on the IO dispatcher.
        try {
            // This when is an expression with no else branch, so each SyncOperationType needs its
            // own branch here.
            when (operation.operationType) {
                SyncOperationType.CREATE_FOLDER -> syncCreateFolder(operation)
                SyncOperationType.UPDATE_FOLDER -> syncUpdateFolder(operation)
                SyncOperationType.DELETE_FOLDER -> syncDeleteFolder(operation)
                SyncOperationType.UPDATE_FILE -> syncUpdateFile(operation)
                SyncOperationType.DELETE_FILE -> syncDeleteFile(operation)
                // MOVE_FILE reuses the UPDATE_FILE handler, so its payload must decode as
                // UpdateFilePayload.
                SyncOperationType.MOVE_FILE -> syncMoveFile(operation)
            }
        } catch (e: Exception) {
            // 同步异常时返回失败结果，由调用方处理重试
            SyncResult.Failed(operation.id, e.message ?: e.toString())
        }
    }
    
    /**
     * 同步创建文件夹
     */
    private suspend fun syncCreateFolder(operation: SyncOperation): SyncResult {
        // The payload names the folder by folderName and uid, which are also the keys used to find
        // the local row.
        val payload = gson.fromJson(operation.payload, CreateFolderPayload::class.java)
        
        // 获取文件夹信息
        val folder = dao.getFolder(payload.folderName, payload.uid)
            ?: return SyncResult.Failed(operation.id, "文件夹不存在")
        
        // 更新同步状态为同步中
        dao.updateFolderSyncStatus(folder.name, folder.uid, null, SyncStatus.SYNCING)
        
        // Any exception from here on first stores FAILED on the folder row and is then rethrown,
        // so syncOperation turns it into Failed.
        return try {
            // 调用API创建文件夹
            val response = handle(
                service.createFolder(
                    UserFolderCreateReq(
                        groupName = folder.name,
                        parentId = 0L
                    )
                )
            )
            
            // A response without data counts as a failure, because the groupCode returned by the
            // server is what gets written to the local folder row.
            val data = response.data
                ?: throw Exception("服务器返回数据为空")
            
            // 更新文件夹的groupCode和同步状态
            dao.updateFolderSyncStatus(
                name = folder.name,
                uid = folder.uid,
                groupCode = data.groupCode,
                status = SyncStatus.SYNCED,
                syncTime = System.currentTimeMillis()
            )
            
            Timber.tag(TAG).d("✅ 文件夹创建同步成功: ${folder.name}")
            SyncResult.Success(operation.id)
            
        } catch (e: Exception) {
            // 更新同步状态为失败
            dao.updateFolderSyncError(
                name = folder.name,
                uid = folder.uid,
                status = SyncStatus.FAILED,
                error = e.message
            )
            // Rethrowing keeps the queue entry failing, so it is retried; returning Success here
            // would delete the entry from the queue.
            throw e
        }
    }
    
    /**
     * 同步更新文件夹
     */
    private suspend fun syncUpdateFolder(operation: SyncOperation): SyncResult {
        // Update payloads carry the folder's groupCode and newName; the local row is looked up by
        // groupCode and uid.
        val payload = gson.fromJson(operation.payload, UpdateFolderPayload::class.java)
        
        // 获取文件夹信息
        val folder = dao.getFolderByGroupCode(payload.groupCode, payload.uid)
            ?: return SyncResult.Failed(operation.id, "文件夹不存在")
        
        // 更新同步状态为同步中
        dao.updateFolderSyncStatus(folder.name, folder.uid, folder.groupCode, SyncStatus.SYNCING)
        
        // The server receives payload.newName, while both status writes still address the row by
        // the folder.name and folder.uid read above.
        return try {
            // 调用API更新文件夹
            handle(
                service.updateFolder(
                    UserFolderUpdateReq(
                        groupCode = payload.groupCode,
                        groupName = payload.newName
                    )
                )
            )
            
            // 更新同步状态
            dao.updateFolderSyncStatus(
                name = folder.name,
                uid = folder.uid,
                groupCode = folder.groupCode,
                status = SyncStatus.SYNCED
            )
            
            Timber.tag(TAG).d("✅ 文件夹更新同步成功: ${folder.name}")
            SyncResult.Success(operation.id)
            
        } catch (e: Exception) {
            // Same failure path as creation: store the error on the folder row, then rethrow.
            dao.updateFolderSyncError(
                name = folder.name,
                uid = folder.uid,
                status = SyncStatus.FAILED,
                error = e.message
            )
            throw e
        }
    }
    
    /**
     * 同步删除文件夹
     */
    private suspend fun syncDeleteFolder(operation: SyncOperation): SyncResult {
        // Deletion needs only the groupCode. No local row is read or written, so this type never
        // shows SYNCING or FAILED, and any exception goes straight to syncOperation.
        val payload = gson.fromJson(operation.payload, DeleteFolderPayload::class.java)
        
        // 调用API删除文件夹
        handle(
            service.removeFolder(
                UserFolderRemoveReq(
                    groupCode = payload.groupCode
                )
            )
        )
        
        Timber.tag(TAG).d("✅ 文件夹删除同步成功: ${payload.groupCode}")
        return SyncResult.Success(operation.id)
    }
    
    /**
     * 同步更新文件信息
     */
    private suspend fun syncUpdateFile(operation: SyncOperation): SyncResult {
        // The payload gives the recordingId plus the filename and userGroupCode to send; a move
        // uses the same payload shape.
        val payload = gson.fromJson(operation.payload, UpdateFilePayload::class.java)
        
        // 获取文件信息
        val recording = dao.getRecordingById(payload.recordingId)
            ?: return SyncResult.Failed(operation.id, "文件不存在")
        
        // 更新同步状态为同步中
        dao.updateRecordingSyncStatus(recording.id, SyncStatus.SYNCING)
        
        // If the recording has no operationId, the recording is marked FAILED before any request
        // is sent.
        return try {
            // 调用API更新文件
            handle(
                service.updateFile(
                    UserFileUpdateReq(
                        operationId = recording.operationId
                            ?: throw Exception("operationId为空"),
                        filename = payload.filename,
                        userGroupCode = payload.userGroupCode
                    )
                )
            )
            
            // 更新同步状态
            dao.updateRecordingSyncStatus(recording.id, SyncStatus.SYNCED)
            
            Timber.tag(TAG).d("✅ 文件更新同步成功: ${recording.id}")
            SyncResult.Success(operation.id)
            
        } catch (e: Exception) {
            // Stores the error on the recording row before the exception is rethrown and turned
            // into Failed.
            dao.updateRecordingSyncError(
                id = recording.id,
                status = SyncStatus.FAILED,
                error = e.message
            )
            throw e
        }
    }
    
    /**
     * 同步删除文件
     */
    private suspend fun syncDeleteFile(operation: SyncOperation): SyncResult {
        // 删除文件不调用接口，直接视为同步成功
        return SyncResult.Success(operation.id)
    }
    
    /**
     * 同步移动文件
     */
    private suspend fun syncMoveFile(operation: SyncOperation): SyncResult {
        // 移动文件本质上是更新文件的userGroupCode
        return syncUpdateFile(operation)
    }
    
    /**
     * 添加同步操作到队列
     */
    suspend fun enqueueOperation(
        operationType: SyncOperationType,
        entityType: EntityType,
        entityId: Long,
        payload: String
    ) {
        withContext(Dispatchers.IO) {
            // Only the type, entity and payload are set here; every other SyncOperation field
            // takes its constructor default.
            val operation = SyncOperation(
                operationType = operationType,
                entityType = entityType,
                entityId = entityId,
                payload = payload
            )
            
            syncQueueDao.insert(operation)
            Timber.tag(TAG).d("✅ 添加同步操作到队列: $operationType, entityId=$entityId")
        }
    }
    
    /**
     * 获取待同步操作数量
     */
    suspend fun getPendingCount(): Int = withContext(Dispatchers.IO) {
        // Returns the queue DAO's pending count, queried on the IO dispatcher.
        syncQueueDao.getPendingCount()
    }
}
