/*
 * Cancels a download under DownloadManager.mutex: stops its job if any, removes the task, then
 * publishes and persists the updated list.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.ui.DownloadManager.TaskKey

internal fun cancelDownload(key: TaskKey) {
    synchronized(DownloadManager.mutex) {
        val entry = DownloadManager.tasks[key]
        entry?.job?.cancel()
        DownloadManager.removeTask(key)
        DownloadManager.emitTaskList()
        DownloadManager.persistTasks()
    }
}
