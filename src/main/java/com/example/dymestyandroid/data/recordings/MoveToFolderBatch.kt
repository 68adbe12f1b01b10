/*
 * Moves recordings by id into a folder, updating at most 500 ids per call; an empty collection
 * does nothing.
 */
package com.example.dymestyandroid.data.recordings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun RecordingRepository.moveToFolderBatch(ids: Collection<Long>, folder: String) = withContext(Dispatchers.IO) {
    if (ids.isEmpty()) return@withContext
    ids.chunked(500).forEach { part -> dao.updateFolderByIds(part, folder) }
}
