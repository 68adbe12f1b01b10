/*
 * Renders the recent-list row at a given index. It passes the recording, its download progress and
 * a display duration to RecentRecordItem, with both click callbacks bound to that recording.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.dymestyandroid.data.recordings.RecordingEntity

class RecentSideSheetItemContent(
    private val items: List<RecordingEntity>,
    private val onClickItem: (RecordingEntity) -> Unit,
    private val onCloudDownloadClick: ((RecordingEntity) -> Unit)?,
    private val downloadProgress: Map<Long, Int>,
    private val durationCache: Map<Long, Long>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val rec = items[index]
        val isPlaceholder = rec.filePath.isBlank()
        val p = downloadProgress[rec.id]
        // The duration falls back from the stored value to the cache, then to transcript segments,
        // skipping values of zero or less. For example, a stored 0 with a cached 4200 shows 4200.
        val durationMs = rec.durationMs?.takeIf { it > 0L }
            ?: durationCache[rec.id]?.takeIf { it > 0L }
            ?: durationMsFromTranscribeSegments(rec.transcribeSegments)
        RecentRecordItem(
            entity = rec,
            durationMs = durationMs,
            isCloud = isPlaceholder,
            progress = p,
            onClick = { onClickItem(rec) },
            onCloudDownloadClick = onCloudDownloadClick?.let { cb -> { cb(rec) } },
        )
    }
}
