/*
 * Forwards one recording's byte progress, unchanged, to DownloadManager.updateProgress.
 */
package com.example.dymestyandroid.ui

internal suspend fun updateProgress(
    kind: DownloadContentKind,
    recordingId: Long,
    written: Long,
    total: Long
) {
    DownloadManager.updateProgress(kind, recordingId, written, total)
}
