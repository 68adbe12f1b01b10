/*
 * A suspending wrapper that passes the operation id, local recording id and view model to
 * refreshTranscriptAfterApply unchanged.
 */
package com.example.dymestyandroid.ui.aicorrect

import com.example.dymestyandroid.ui.viewmodel.RecordDetailViewModel

private suspend fun aiCorrectV1RefreshAfterApply(operationId: String, localRecordingId: Long, model: RecordDetailViewModel) {
    refreshTranscriptAfterApply(operationId, localRecordingId, model)
}
