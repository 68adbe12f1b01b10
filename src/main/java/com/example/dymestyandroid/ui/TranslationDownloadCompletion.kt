/*
 * Finishes a translation audio download in the same way as a recording download. Success also
 * requires TranslationHistoryAudioCache to report audio for the history id. The outcome is decided
 * under DownloadManager.mutex, then logged. On success only the event flow is emitted, and no
 * hydration follows.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.storage.TranslationHistoryAudioCache
import com.example.dymestyandroid.ui.DownloadManager.TaskKey
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun onTranslationDownloadCompleted(
    historyId: Long,
    kind: DownloadContentKind,
    filePath: String,
    key: TaskKey
) {
    // Because && short-circuits, the cache is consulted only after the file is found to be a
    // non-empty regular file.
    val ok = withContext(Dispatchers.IO) {
        val file = File(filePath)
        file.isFile &&
            file.length() > 0L &&
            TranslationHistoryAudioCache.exists(DownloadManager.requireContext(), historyId)
    }
    val emitOk = synchronized(DownloadManager.mutex) {
        // A task that was already removed, for example by cancellation, ends the call silently
        // with no log.
        val entry = DownloadManager.tasks[key] ?: return
        entry.job = null
        if (ok) {
            entry.info = entry.info.copy(progress = 1f, state = DownloadState.Completed)
            DownloadManager.removeTask(key)
            DownloadManager.emitTaskList()
            DownloadManager.persistTasks()
            true
        } else {
            // A failed entry stays in the task map with this message, so it remains listed.
            entry.info = entry.info.copy(
                state = DownloadState.Failed,
                errorMessage = "Translation audio file missing"
            )
            DownloadManager.emitTaskList()
            DownloadManager.persistTasks()
            false
        }
    }
    if (!emitOk) {
        DownloadManager.logDownloadAction(
            "record_cloud_download_fail",
            historyId,
            0,
            error = "Translation audio file missing",
            kind = kind
        )
        return
    }
    DownloadManager.logDownloadAction("record_cloud_download_success", historyId, kind = kind)
    // This is emitted outside the lock because emit is a suspend call.
    DownloadManager._downloadCompletedEventFlow.emit(DownloadCompletedEvent(kind, historyId, filePath))
}
