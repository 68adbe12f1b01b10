/*
 * Holds a snapshot of one recording's upload: local file, request metadata, a progress fraction
 * and a state, plus result and error fields that default to null.
 */
package com.example.dymestyandroid.ui

data class RecordingUploadTaskInfo(
    val recordingId: Long,
    val localFilePath: String,
    val progress: Float,
    val state: RecordingUploadState,
    val attemptCount: Int,
    val recordTime: Int,
    val sourceType: Int,
    val uploadFileName: String,
    val contentType: String,
    val uid: Long,
    val language: String?,
    val userGroupCode: String,
    val isLocalImported: Boolean,
    val displayFileName: String?,
    val publicFileURL: String? = null,
    val operationId: String? = null,
    val errorMessage: String? = null,
    val businessCode: Int? = null
) {
    /**
     * Progress is a 0..1 fraction scaled and clamped, so 0.457 gives 45, and 1.2 gives 100.
     */
    val progressPercent: Int get() = (progress * 100).toInt().coerceIn(0, 100)
    /**
     * True only for the three in-flight states.
     */
    val isActivelyUploading: Boolean
        get() = state == RecordingUploadState.RequestingTicket ||
            state == RecordingUploadState.Uploading ||
            state == RecordingUploadState.SubmittingSTT
}
