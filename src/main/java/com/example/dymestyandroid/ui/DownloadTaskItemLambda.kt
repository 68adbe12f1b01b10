/*
 * Draws one download-list row: takes the task at index, labels it by its cached title, and hands
 * DownloadTaskRow remembered action callbacks.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.DownloadTaskItemLambda(
    items: List<DownloadTaskInfo>,
    titles: MutableState<Map<Long, String>>,
    ctx: Context,
    index: Int
) {
    // Throws if index is outside items.
    val item = items[index]
    val title = titles.value.get(item.recordingId)
    // With no title, recordingId 42 gives "#42".
    val label = title ?: ("#${item.recordingId}")
    // Keyed remember reuses each lambda until its keys change.
    val onPause = remember(item) { { item.pause() } }
    val onResume = remember(ctx, item) { { item.resume(ctx) } }
    val onCancel = remember(ctx, item) { { item.cancel(ctx) } }
    val onOpenSegments = remember(item) { { item.openSegments() } }
    DownloadTaskRow(label, item, onPause, onResume, onCancel, onOpenSegments)
}
