/*
 * Listens for finished recording downloads of the view model's record and puts the file path into
 * UI state. A usable path goes straight into state; otherwise the view model resolves the local
 * audio path again.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.DownloadContentKind
import com.example.dymestyandroid.ui.DownloadManager
import java.io.File
import kotlinx.coroutines.flow.filter
import timber.log.Timber

internal class RecordDetailDownloadWatcher(
    private val viewModel: RecordDetailViewModel,
) {
    internal suspend fun watch() {
        DownloadManager.downloadCompletedEventFlow
            .filter { it.kind == DownloadContentKind.Recording && it.id == viewModel.recordId }
            .collect { event ->
                val path = event.filePath
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() && File(it).isFile }
                // A path counts only if, after trimming, it is non-empty and names an existing
                // regular file. Null, blank or missing paths fall through to the refresh.
                if (path != null) {
                    // Show the downloaded file right away instead of waiting for the local path refresh.
                    Timber.tag("DownloadToPlay").d(
                        "T1 filePath → UI (optimistic) recordId=" + viewModel.recordId +
                            " path=" + path.takeLast(48),
                    )
                    viewModel.setState {
                        it.copy(
                            filePath = path,
                            playerCardFallbackPath = path,
                        )
                    }
                } else {
                    // Covers events whose path is absent or unusable.
                    viewModel.refreshLocalAudioPathAfterDownload()
                }
            }
    }
}
