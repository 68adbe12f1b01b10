/*
 * Sends a file-update request for each cloud recording through a parallel map with a limit,
 * setting the target group code from a shared mutable reference and leaving the filename null.
 * Returns each recording paired with whether its call succeeded.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.UserFileUpdateReq
import com.example.dymestyandroid.data.recordings.RecordingEntity
import com.example.dymestyandroid.utils.ApiCallUtils
import com.example.dymestyandroid.utils.CoroutineBatchUtils
import kotlin.jvm.internal.Ref

class SyncCloudItemsBatch(
    private val cloudItems: List<RecordingEntity>,
    private val viewModel: FolderRecordingsViewModel,
    private val targetGroupCode: Ref.ObjectRef<String>
) {
    suspend operator fun invoke(): List<Pair<RecordingEntity, Boolean>> {
        return CoroutineBatchUtils.parallelMapWithLimit(cloudItems) { item ->
            val success = ApiCallUtils.executeSilent(
                apiCall = {
                    val opId = item.operationId!!
                    viewModel.service.updateFile(
                        UserFileUpdateReq(
                            operationId = opId,
                            filename = null,
                            userGroupCode = targetGroupCode.element
                        )
                    )
                },
                onSuccess = { _ -> },
                onError = { _ -> }
            )
            // Each recording yields exactly one pair.
            item to success
        }
    }
}
