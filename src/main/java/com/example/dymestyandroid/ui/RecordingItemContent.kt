/*
 * Produces the item content for a lazy list of recordings. Each index becomes a history row that
 * shows the display file name and a compact duration. The row's tap and long-press handlers share
 * the selection state. Both handlers are remembered, so recomposition reuses them while their keys
 * stay unchanged.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.ui.viewmodel.TranslationFolderRecordingsViewModel

import kotlin.ranges.coerceAtLeast

/**
 * Duration is scaled by 1000 before formatting, so 90 becomes 90000; a null or non-positive
 * duration gives the text "0".
 */
private fun RecordingItemContent(
    items: List<TranslationHistoryItemDto>,
    vm: TranslationFolderRecordingsViewModel,
    ctx: Context,
    navController: NavHostController,
    selected: MutableState<Set<Long>>,
    selectionMode: MutableState<Boolean>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val rec = item.copy(fileName = stripFileSuffixForDisplay(item.fileName))
    val durMs = (item.duration ?: 0).coerceAtLeast(0).toLong() * 1000L
    val durText = if ((item.duration ?: 0) > 0) formatDurationCompact(durMs) else "0"
    val isSelected = selected.value.contains(item.id)
    val selMode = selectionMode.value
    val onClick =
        remember(item, vm, ctx, navController, durText) {
            // Keyed on the unstripped record, so navigation uses the original id and file data.
            recordingRowClickAction(item, vm, ctx, navController, durText, selectionMode, selected)
        }
    val onLongClick =
        remember(item) {
            // Keyed only on the record, because the selection states are captured by reference.
            recordingRowLongClickAction(item, selectionMode, selected)
        }
    TranslationHistoryRow(
        item = rec,
        isSelected = isSelected,
        showSelector = selMode,
        onClick = onClick,
        onLongPress = onLongClick,
    )
}
