/*
 * Forwards a task's recording id and kind to DownloadManager to pause it.
 */
package com.example.dymestyandroid.ui

internal fun onPauseDownload(task: DownloadTaskInfo) {
    DownloadManager.pauseDownload(task.recordingId, task.kind)
}
