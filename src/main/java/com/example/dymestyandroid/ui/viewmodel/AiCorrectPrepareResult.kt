package com.example.dymestyandroid.ui.viewmodel

/** Result of preparing a record for AI correction. */
sealed class AiCorrectPrepareResult {
    /**
     * Only the success case carries the server record id; both failures carry no data.
     */
    data class Ok(val serverRecordId: Long) : AiCorrectPrepareResult()
    data object RealignFailed : AiCorrectPrepareResult()
    data object ResolveFailed : AiCorrectPrepareResult()
}
