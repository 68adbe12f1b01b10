/*
 * Merges one server folder record into the local folder table for a user, running on the IO
 * dispatcher. It folds default-like codes and names into "Default", skips invalid input, then
 * looks the folder up by group code first and by name second. When neither lookup matches, it
 * inserts a SYNCED row carrying the server count. Otherwise it marks the row SYNCED and stores
 * metadata with a count passed through resolveFolderFileCountForServerMeta, and these name-keyed
 * updates rely on the folder already carrying its final name.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

suspend fun RecordingRepository.upsertFolderFromServer(
    uid: Int,
    serverGroupCode: String,
    serverGroupName: String,
    serverFileCount: Long,
    serverCreatedAt: Long?
): Unit = withContext(Dispatchers.IO) {
    Timber.tag("RecordingRepository").d(
        "📥 upsertFolderFromServer入参: uid=$uid, serverGroupCode=$serverGroupCode, serverGroupName=$serverGroupName, serverFileCount=$serverFileCount, serverCreatedAt=$serverCreatedAt"
    )
    val rawGroupCode = serverGroupCode.trim()
    val rawGroupName = serverGroupName.trim()
    // A trimmed code of " default " becomes "default", which matches here, so both the code and
    // the name are forced to "Default".
    val isDefault = isDefaultLike(rawGroupName) || rawGroupCode.equals(
        "Default",
        ignoreCase = true
    )
    val groupCode = if (isDefault) "Default" else rawGroupCode
    val name = if (isDefault) "Default" else rawGroupName

    // Returning here writes nothing when uid is zero or negative, or when code or name is blank
    // after trimming.
    if (uid <= 0 || groupCode.isBlank() || name.isBlank()) return@withContext

    // Matching by code first finds a folder even after its name changed on the server.
    val existing = dao.getFolderByGroupCode(groupCode, uid)
    if (existing == null) {
        // A local folder with the same name but no matching code is taken over and gets the server
        // code stamped onto it.
        val nameMatch = dao.getFolder(name, uid)
        if (nameMatch == null) {
            dao.insertFolder(
                FolderEntity(
                    name = name,
                    uid = uid,
                    isMarkedDeleted = false,
                    groupCode = groupCode,
                    syncStatus = SyncStatus.SYNCED,
                    serverCreatedAt = serverCreatedAt,
                    fileCount = serverFileCount
                )
            )
            Timber.tag("RecordingRepository").d(
                "💾 upsertFolderFromServer(insert)写入: name=$name, groupCode=$groupCode, fileCount=$serverFileCount, serverCreatedAt=$serverCreatedAt"
            )
            // Only the insert path calls normalizeDefaultFolders; rows matched by name or code
            // skip it.
            if (isDefault) normalizeDefaultFolders(uid)
            return@withContext
        } else {
            // Sync status goes first so the row carries the server code before its metadata is
            // written by name.
            dao.updateFolderSyncStatus(
                name = name,
                uid = uid,
                groupCode = groupCode,
                status = SyncStatus.SYNCED,
                syncTime = System.currentTimeMillis()
            )
            val safeFileCount = resolveFolderFileCountForServerMeta(
                uid = uid,
                folderName = name,
                serverFileCount = serverFileCount
            )
            dao.updateFolderServerMeta(
                name = name,
                uid = uid,
                fileCount = safeFileCount,
                serverCreatedAt = serverCreatedAt
            )
            Timber.tag("RecordingRepository").d(
                "💾 upsertFolderFromServer(byName)写入: name=$name, groupCode=$groupCode, fileCount=$safeFileCount, serverCreatedAt=$serverCreatedAt"
            )
        }
    } else {
        // Keep the local name only when it differs from the server's and the folder is not yet synced
        val keepLocalName = when {
            existing.name == name -> false
            // A local PENDING folder "Notes" met by a server "Memo" under the same code keeps
            // "Notes" until it is synced.
            existing.syncStatus == SyncStatus.SYNCED -> false
            else -> true
        }
        val finalName = if (keepLocalName) existing.name else name
        // The rename runs before the updates below, because they address the row by finalName.
        if (!keepLocalName && existing.name != name) {
            updateFolderName(uid, existing.name, name)
        }
        dao.updateFolderSyncStatus(
            name = finalName,
            uid = uid,
            groupCode = groupCode,
            status = SyncStatus.SYNCED,
            syncTime = System.currentTimeMillis()
        )
        val safeFileCount = resolveFolderFileCountForServerMeta(
            uid = uid,
            folderName = finalName,
            serverFileCount = serverFileCount
        )
        dao.updateFolderServerMeta(
            name = finalName,
            uid = uid,
            fileCount = safeFileCount,
            serverCreatedAt = serverCreatedAt
        )
        Timber.tag("RecordingRepository").d(
            "💾 upsertFolderFromServer(byCode)写入: effectiveName=$finalName, groupCode=$groupCode, fileCount=$safeFileCount, serverCreatedAt=$serverCreatedAt"
        )
    }
}
