/*
 * Runs one download off the main thread, choosing the recording or translation-history downloader
 * by kind, and passes byte progress and the destination path back to DownloadManager. Progress
 * updates and failure handling are posted to DownloadManager.scope on the main dispatcher, while
 * file work stays on IO. Cancellation is rethrown untouched; any other exception is logged, marks
 * the task failed and is reported through logDownloadAction.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/** 在 IO 协程中执行下载；进度与失败状态回到主线程更新。 */
internal suspend fun runDownloadJob(
    kind: DownloadContentKind,
    recordingId: Long,
    ctx: Context,
    url: String,
    startByte: Long,
    existingDestPath: String?
) {
    try {
        // withContext suspends until the chosen downloader returns, so its exceptions reach the
        // catch blocks below.
        withContext(Dispatchers.IO) {
            when (kind) {
                DownloadContentKind.Recording ->
                    runDownloadToFile(
                        context = ctx,
                        recordingId = recordingId,
                        remoteURL = url,
                        startByte = startByte,
                        existingDestPath = existingDestPath,
                        onProgress = { w, e ->
                            DownloadManager.scope.launch(Dispatchers.Main) {
                                // Launched rather than called directly, so the IO download does
                                // not wait on the main thread for each progress update.
                                DownloadManager.updateProgress(kind, recordingId, w, e)
                            }
                        },
                        onDestPath = { path ->
                            DownloadManager.updateDestPath(kind, recordingId, path)
                        }
                    )
                // The same id is passed as historyId, so translation tasks are keyed by it just as
                // recordings are.
                DownloadContentKind.Translation ->
                    runTranslationHistoryDownloadToFile(
                        context = ctx,
                        historyId = recordingId,
                        remoteURL = url,
                        startByte = startByte,
                        existingDestPath = existingDestPath,
                        onProgress = { w, e ->
                            DownloadManager.scope.launch(Dispatchers.Main) {
                                DownloadManager.updateProgress(kind, recordingId, w, e)
                            }
                        },
                        onDestPath = { path ->
                            DownloadManager.updateDestPath(kind, recordingId, path)
                        }
                    )
            }
        }
    } catch (ce: CancellationException) {
        // Rethrown so a cancelled job ends without being marked Failed.
        throw ce
    } catch (e: Exception) {
        Timber.tag("DownloadManager").e(e, "%s", "download failed: kind=$kind id=$recordingId")
        DownloadManager.scope.launch(Dispatchers.Main) {
            DownloadManager.setFailed(kind, recordingId, e.message ?: "Unknown error")
            DownloadManager.logDownloadAction(
                "record_cloud_download_fail",
                recordingId,
                0,
                error = e.message,
                kind = kind
            )
        }
    }
}
