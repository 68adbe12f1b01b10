/*
 * Sets the folder of rows with the given ids, updating in chunks of 500; for example, 1,200 ids
 * take three updates.
 */
package com.example.dymestyandroid.data.recordings

internal class MoveToFolderBatchAction(
    private val ids: Collection<Long>,
    private val repository: RecordingRepository,
    private val folderName: String
) {
    suspend operator fun invoke() {
        if (ids.isEmpty()) return
        ids.chunked(500).forEach { batch ->
            repository.dao.updateFolderByIds(batch, folderName)
        }
    }
}
