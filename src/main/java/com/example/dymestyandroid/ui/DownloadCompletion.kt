/*
 * Finishes a recording download. It checks on the IO dispatcher that the file is a non-empty
 * regular file. Then, under DownloadManager.mutex, it either marks the task Completed and removes
 * it, or marks it Failed and keeps it. Only on success does it log success, emit on both
 * completion flows and start hydrating the recording in the background; a failure is logged and
 * ends there.
 */
package com.example.dymestyandroid.ui

import android.os.SystemClock
import com.example.dymestyandroid.ui.DownloadManager.TaskKey
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun onDownloadCompleted(
    recordingId: Long,
    kind: DownloadContentKind,
    t0ElapsedMs: Long,
    filePath: String,
    key: TaskKey,
    fileName: String
) {
    // A zero-length file counts as a failure, just like a missing one.
    val ok = withContext(Dispatchers.IO) {
        val f = File(filePath)
        f.isFile && f.length() > 0L
    }
    val emitOk = synchronized(DownloadManager.mutex) {
        // If the task is already gone, for example after cancelDownload, the whole function
        // returns without logging or emitting anything.
        val entry = DownloadManager.tasks[key] ?: return
        entry.job = null
        if (ok) {
            entry.info = entry.info.copy(
                progress = 1f,
                state = DownloadState.Completed
            )
            DownloadManager.removeTask(key)
            DownloadManager.emitTaskList()
            DownloadManager.persistTasks()
            true
        } else {
            // A failed task stays in the map, so the published list still shows it with this
            // error.
            entry.info = entry.info.copy(state = DownloadState.Failed, errorMessage = "Downloaded file missing")
            DownloadManager.emitTaskList()
            DownloadManager.persistTasks()
            false
        }
    }
    // Logging and emitting happen after the lock is released, because emit is a suspend call and
    // cannot run inside synchronized.
    if (!emitOk) {
        DownloadManager.logDownloadAction("record_cloud_download_fail", recordingId, 0, error = "Downloaded file missing", kind = kind)
        return
    }
    DownloadManager.logDownloadAction("record_cloud_download_success", recordingId, kind = kind)
    val t1ElapsedMs = SystemClock.elapsedRealtime()
    Timber.tag("DownloadToPlay").d("T1 emit completed recordId=$recordingId sinceT0Ms=${t1ElapsedMs - t0ElapsedMs}")
    // The flow carrying only the id is emitted before the event flow that also carries the kind
    // and path.
    DownloadManager._downloadCompletedFlow.emit(recordingId)
    DownloadManager._downloadCompletedEventFlow.emit(DownloadCompletedEvent(kind, recordingId, filePath))
    // Success is decided by the file alone; the recording is hydrated in the background.
    DownloadManager.scope.launch(Dispatchers.IO) {
        DownloadManager.hydrateRecordingAfterDownload(recordingId, fileName, filePath)
    }
}
