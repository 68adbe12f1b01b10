/*
 * Waits half a second, then queues a CREATE_FOLDER sync operation whose JSON payload holds the new
 * folder name and the user id.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.EntityType
import com.example.dymestyandroid.data.recordings.SyncOperationType
import kotlinx.coroutines.delay

internal suspend fun RecordTabViewModel.createFolderOnSync(newName: String, uid: Int) {
    delay(500)
    // The entity id is 0, so the folder is identified only through the payload.
    syncService.enqueueOperation(
        operationType = SyncOperationType.CREATE_FOLDER,
        entityType = EntityType.FOLDER,
        entityId = 0,
        payload = gson.toJson(mapOf("folderName" to newName, "uid" to uid))
    )
}
