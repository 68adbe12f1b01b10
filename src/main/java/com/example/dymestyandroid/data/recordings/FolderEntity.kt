/*
 * Room entity for the folders table, with indexes on name and isStarred, holding sync status,
 * server timestamps, a deletion flag and a stored file count.
 */
package com.example.dymestyandroid.data.recordings

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 文件夹目录，用于文件夹列表与同步逻辑。
 */
@Entity(
    tableName = "folders",
    indices = [
        Index(value = ["name"]),
        Index(value = ["isStarred"]),
    ],
)
data class FolderEntity(
    @PrimaryKey
    val name: String,
    val uid: Int,
    val isStarred: Boolean = false,
    val groupCode: String? = null,
    val syncStatus: SyncStatus = SyncStatus.PENDING,
    val lastSyncTime: Long? = null,
    val serverUpdatedAt: Long? = null,
    val serverCreatedAt: Long? = null,
    val syncError: String? = null,
    val isMarkedDeleted: Boolean = false,
    val fileCount: Long = 0,
)
