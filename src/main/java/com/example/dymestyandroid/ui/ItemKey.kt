package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable

// 以录音 ID 与类型作为列表项 key，类型作为 contentType
internal fun LazyListScope.downloadTaskItems(
    worksSnapshot: List<DownloadTaskInfo>,
    itemContent: @Composable LazyItemScope.(DownloadTaskInfo) -> Unit
) {
    // Lazy list keys must be unique, so one recording may appear once per kind. A duplicate pair
    // throws.
    items(
        items = worksSnapshot,
        key = { task -> downloadTaskKey(task.recordingId, task.kind) },
        contentType = { task -> task.kind }
    ) { task ->
        itemContent(task)
    }
}

/** The key of one download task: its kind and recording id, as the download list writes it. */
internal fun downloadTaskKey(recordingId: Long, kind: DownloadContentKind): String = "${kind.name}_$recordingId"
