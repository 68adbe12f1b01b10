/*
 * Overwrites each named folder's stored file count with the count the DAO reports for it.
 */
package com.example.dymestyandroid.data.recordings

/** Recounts the local files of each named folder and stores that count on the folder. */
internal suspend fun RecordingRepository.syncFolderFileCountsFromLocal(uid: Int, folderNames: Collection<String>) {
    if (uid <= 0) return
    // Blank names are dropped and duplicates counted once.
    folderNames.filter { it.isNotBlank() }.distinct().forEach { folderName ->
        val actualCount = dao.countInFolder(uid, folderName)
        dao.updateFolderFileCount(folderName, uid, actualCount.toLong())
    }
}
