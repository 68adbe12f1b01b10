/*
 * After waiting, retries a failed upload unless it was cancelled in the meantime, resetting its
 * task info and rerunning the pipeline.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.utils.FileUtils
import java.io.File
import kotlinx.coroutines.delay

internal suspend fun handleFailureRetry(
    delayMs: Long,
    entry: RecordingUploadManager.TaskEntry,
    info: RecordingUploadTaskInfo,
    recordingId: Long
) {
    delay(delayMs)
    // Cancellation is checked only after the delay, so a cancel during the wait prevents the
    // retry.
    if (!entry.cancelled.get()) {
        val oldFile = File(info.localFilePath)
        val nextAttempt = info.attemptCount + 1
        val newFileName = FileUtils.buildNewFileName(
            info.uid.toString(),
            oldFile
        )
        // The retry starts again from the ticket request with progress zero, a new file name and
        // the next attempt count.
        RecordingUploadManager.updateInfo(recordingId) {
            it.copy(
                state = RecordingUploadState.RequestingTicket,
                progress = 0f,
                attemptCount = nextAttempt,
                localFilePath = newFileName
            )
        }
        RecordingUploadManager.runPipeline(recordingId, false)
    }
}
