/*
 * Item content for a lazy list of download tasks. For each index it looks up the task, picks a
 * display title and renders a DownloadTaskRow wired to per-task action objects.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DownloadItemContent(
    private val items: List<DownloadTaskInfo>,
    private val ctx: Context,
    private val recordingTitleMap: MutableState<Map<Long, String>>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val task = items[index]
        // A recording with no entry in recordingTitleMap is shown as '#' plus its id, so id 42
        // gives '#42'. Reading .value here makes the row recompose when the map changes.
        val recordingTitle = recordingTitleMap.value[task.recordingId]
            ?: "#${task.recordingId}"
        DownloadTaskRow(
            recordingTitle = recordingTitle,
            task = task,
            onPrimaryAction = remember(task) { DownloadTaskPrimaryAction(task) },
            onOpenLocal = remember(ctx, task) { DownloadTaskOpenAction(ctx, task) },
            onCancelResume = remember(ctx, task) { DownloadTaskSecondaryAction(ctx, task) },
            onDelete = remember(task) { DownloadTaskDeleteAction(task) }
        )
    }
}
