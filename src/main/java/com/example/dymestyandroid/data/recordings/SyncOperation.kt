/*
 * Room entity for one queued sync operation, identified by entity type and id, with its payload
 * string. SyncQueueDao reads these rows oldest first by createdAt. Each retry bumps retryCount and
 * stamps lastRetryTime, and errorMessage is set separately by updateError.
 */
package com.example.dymestyandroid.data.recordings

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 同步操作队列实体
 * 存储待同步的操作
 */
@Entity(
    tableName = "sync_operation_queue",
    indices = [
        Index(value = ["entityType", "entityId"]),
        Index(value = ["operationType"]),
        Index(value = ["createdAt"])
    ]
)
/**
 * An id of 0 lets Room assign the key on insert, and createdAt defaults to the moment the object
 * is built.
 */
data class SyncOperation(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    
    /** 操作类型 */
    val operationType: SyncOperationType,
    
    /** 实体类型 */
    val entityType: EntityType,
    
    /** 实体ID */
    val entityId: Long,
    
    /** 操作数据 */
    val payload: String,
    
    /** 重试次数 */
    val retryCount: Int = 0,
    
    /** 创建时间（毫秒时间戳） */
    val createdAt: Long = System.currentTimeMillis(),
    
    /** 最后重试时间 */
    val lastRetryTime: Long? = null,
    
    /** 错误信息 */
    val errorMessage: String? = null
)
