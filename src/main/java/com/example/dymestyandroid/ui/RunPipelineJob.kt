/*
 * Runs the upload pipeline for one recording, logs cancellation, and routes any other exception to
 * the manager's failure handling.
 */
package com.example.dymestyandroid.ui

import java.util.concurrent.CancellationException
import timber.log.Timber

private suspend fun runPipelineJob(recordingId: Long, skipPutIfPublicUrlReady: Boolean, entry: RecordingUploadManager.TaskEntry) {
    try {
        RecordingUploadManager.executePipeline(recordingId, skipPutIfPublicUrlReady)
    } catch (e: CancellationException) {
        // The entry's cancelled flag separates user cancellation from other cancellation, and both
        // are rethrown so coroutine cancellation keeps propagating.
        if (entry.cancelled.get()) {
            Timber.tag("RecordingUploadManager").d("pipeline cancelled by user recordingId=$recordingId")
        } else {
            Timber.tag("RecordingUploadManager").d("pipeline cancelled recordingId=$recordingId msg=${e.message}")
        }
        throw e
    } catch (e: Exception) {
        Timber.tag("RecordingUploadManager").e(e, "%s", "pipeline fatal recordingId=$recordingId")
        RecordingUploadManager.handleFailure(recordingId, e.message ?: "Unknown error", null, true)
    }
}
