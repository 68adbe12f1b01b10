/*
 * Forwards a task's recording id and kind to DownloadManager for cancellation.
 */
package com.example.dymestyandroid.ui

internal fun onCancelDownload(task: DownloadTaskInfo) {
    DownloadManager.cancelDownload(task.recordingId, task.kind)
}
