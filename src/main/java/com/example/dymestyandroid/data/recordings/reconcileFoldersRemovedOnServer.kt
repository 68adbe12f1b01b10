/*
 * Merges synced folders whose group code is absent from the server set into "Default", after the
 * Default folders are normalized and ensured.
 */
package com.example.dymestyandroid.data.recordings

import timber.log.Timber

/**
 * Uses the server's group codes as the reference when the set is not empty. Folders that are
 * already synced but whose group code is missing from the set get their contents moved into
 * "Default" locally and are marked as deleted. Folders that are not synced are left alone.
 */
internal suspend fun RecordingRepository.reconcileFoldersRemovedOnServer(uid: Int, serverGroupCodes: Set<String>) {
    if (uid <= 0) return
    // An empty set would make every synced folder look removed, so nothing is touched.
    if (serverGroupCodes.isEmpty()) {
        Timber.tag("RecordingRepository").d("reconcileFoldersRemovedOnServer skipped: empty server set uid=$uid")
        return
    }

    normalizeDefaultFolders(uid)
    ensureFolder(uid, "Default")

    // Trims, maps blank to null and any casing of default to "Default": " default " gives
    // "Default".
    fun normalizeGroupCode(v: String?): String? {
        val trimmed = v?.trim()
        if (trimmed.isNullOrBlank()) return null
        return if (trimmed.equals("Default", ignoreCase = true)) "Default" else trimmed
    }

    val serverNorm = serverGroupCodes.mapNotNull { normalizeGroupCode(it) }.toSet()

    val toMerge = dao.getAllFolders(uid).filter { folder ->
        if (isDefaultLike(folder.name)) return@filter false
        // Folders without a group code are never merged.
        val gc = normalizeGroupCode(folder.groupCode) ?: return@filter false
        if (folder.syncStatus != SyncStatus.SYNCED) return@filter false
        !serverNorm.contains(gc)
    }
    for (folder in toMerge) {
        // Each folder fails alone and is logged; since the move runs before the mark, a failed
        // mark leaves its files in Default.
        runCatching {
            dao.moveFolder(uid, folder.name, "Default")
            dao.markFolderAsDeleted(folder.name, uid, SyncStatus.SYNCED)
            Timber.tag("RecordingRepository").d(
                "☁️ reconcile: server removed folder, local merged → Default name=${folder.name} gc=${folder.groupCode}"
            )
        }.onFailure { e ->
            Timber.tag("RecordingRepository").e(e, "%s", "reconcileFoldersRemovedOnServer: ${folder.name}")
        }
    }
}
