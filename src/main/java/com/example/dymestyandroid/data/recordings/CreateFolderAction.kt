/*
 * Creates a user's folder from the trimmed name and marks it PENDING for sync; blank names and
 * names of live existing folders are skipped.
 */
package com.example.dymestyandroid.data.recordings

import timber.log.Timber

internal class CreateFolderAction(
    private val name: String,
    private val repository: RecordingRepository,
    private val uid: Int
) {
    suspend operator fun invoke() {
        val trimmed = name.trim()
        if (trimmed.isBlank()) return
        val existing = repository.dao.getFolder(trimmed, uid)
        // A soft-deleted folder with the same name is removed for good first, so the fresh row
        // takes its place.
        if (existing?.isMarkedDeleted == true) {
            Timber.tag("RecordingRepository").d("📁 找到已删除的文件夹，先删除: $trimmed")
            repository.dao.deleteFolder(trimmed, uid)
        } else if (existing != null) {
            return
        }
        val folderEntity = FolderEntity(
            name = trimmed,
            uid = uid,
            syncStatus = SyncStatus.PENDING,
            serverCreatedAt = System.currentTimeMillis()
        )
        repository.dao.insertFolder(folderEntity)
    }
}
