/*
 * Renders one recording row for a lazy list by index, reading the shared selection set and
 * selection-mode state that its two row callbacks also write. The row shows a copy of the entity
 * with file suffixes stripped, while the callbacks use the original id. A tap toggles selection in
 * selection mode or opens the detail screen otherwise. A long press turns selection mode on and
 * adds the row.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.example.dymestyandroid.data.recordings.RecordingEntity

/**
 * 录音列表的单行：选择模式下点击切换选中，否则进入详情；长按进入选择模式并选中该行。
 */
private class FolderRecordingItemContent(
    private val items: List<RecordingEntity>,
    private val ctx: Context,
    private val downloadProgressById: Map<Long, Int>,
    private val navController: NavHostController,
    private val selectedState: MutableState<Set<Long>>,
    private val selectionModeState: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val r = items[index]
        val isCloud = isCloudRecording(ctx, r)
        val dl = downloadProgressById[r.id]
        // A null or blank title becomes null before stripping, so the row never gets a blank
        // title.
        val titleDisp = r.title?.takeIf { it.isNotBlank() }?.let(::stripFileSuffixForDisplay)
        // Only the display fields change, and the id stays the same, so selection and navigation
        // still match the stored recording.
        val rowEntity = r.copy(fileName = stripFileSuffixForDisplay(r.fileName), title = titleDisp)
        val selected = selectedState.value.contains(r.id)
        val selectionMode = selectionModeState.value
        RecordingRow(
            rowEntity,
            selected,
            selectionMode,
            isCloud,
            dl,
            {
                // This reads the state when the click happens rather than using the selectionMode
                // value captured at composition, so a change made after the last recomposition is
                // seen.
                if (selectionModeState.value) {
                    selectedState.value = selectedState.value.toggle(r.id)
                } else {
                    guardedNavigateToRecordDetail(ctx, navController, r.id)
                }
            },
            {
                if (!selectionModeState.value) {
                    selectionModeState.value = true
                }
                // A set plus an id it already has is unchanged, so a long press on a selected row
                // keeps it selected.
                selectedState.value = selectedState.value + r.id
            },
        )
    }
}
