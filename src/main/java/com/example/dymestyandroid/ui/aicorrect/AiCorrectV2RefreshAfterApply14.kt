/*
 * A suspending wrapper that forwards the operation id, local recording id and view model unchanged
 * to aiCorrectV2ReviewBodyRefreshAfterApply.
 */
package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel

private suspend fun aiCorrectV2RefreshAfterApply14(operationId: String, localRecordingId: Long, model: RecordDetailViewModel) {
    aiCorrectV2ReviewBodyRefreshAfterApply(operationId, localRecordingId, model)
}
