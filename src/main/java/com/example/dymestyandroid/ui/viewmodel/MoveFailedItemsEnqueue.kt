/*
 * Queues one MOVE_FILE sync operation per failed recording, each with a JSON payload naming the
 * recording and the target group code and leaving the filename null. The group code comes from a
 * mutable reference shared with the caller.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.data.recordings.EntityType
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.data.recordings.SyncOperationType
import com.example.dymestyandroid.data.sync.UpdateFilePayload
import kotlin.jvm.internal.Ref

class MoveFailedItemsEnqueue(
    private val viewModel: FolderRecordingsViewModel,
    private val failedItems: List<RecordingEntity>,
    private val targetGroupCode: Ref.ObjectRef<String>
) {
    suspend operator fun invoke() {
        // Items are queued one at a time in list order; an empty list queues nothing, and a
        // repeated item queues a second operation.
        for (item in failedItems) {
            // The group code is read from the shared reference on each pass.
            viewModel.syncService.enqueueOperation(
                operationType = SyncOperationType.MOVE_FILE,
                entityType = EntityType.FILE,
                entityId = item.id,
                payload = viewModel.gson.toJson(
                    UpdateFilePayload(
                        recordingId = item.id,
                        filename = null,
                        userGroupCode = targetGroupCode.element
                    )
                )
            )
        }
    }
}
