/*
 * Renders the recording at one index of a lazy list as a RecordingRow, along with its cloud
 * status, download progress and selection. Selection lives in two shared MutableState holders:
 * this row reads them for display and passes them to its click and long-click actions.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.example.dymestyandroid.data.recordings.RecordingEntity

class FolderRecordingsRowItem(
	private val items: List<RecordingEntity>,
	private val ctx: Context,
	private val downloadProgressById: Map<Long, Int>,
	private val navController: NavHostController,
	private val selected: MutableState<Set<Long>>,
	private val selectionMode: MutableState<Boolean>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val item = items[index]
		val isCloud = isCloudRecording(ctx, item)
		// Null when the map has no entry for this recording's id.
		val prog = downloadProgressById[item.id]
		// Only the displayed copy has its suffix stripped, and the click actions still get the
		// original item. A blank title becomes null.
		val listItem = item.copy(
			fileName = stripFileSuffixForDisplay(item.fileName),
			title = item.title?.takeIf { it.isNotBlank() }?.let { stripFileSuffixForDisplay(it) },
		)
		val isSelected = selected.value.contains(item.id)
		RecordingRow(
			entity = listItem,
			isSelected = isSelected,
			showSelector = selectionMode.value,
			isCloud = isCloud,
			progress = prog,
			onClick = remember(item, ctx, navController) {
				FolderRecordingsRowTap(item, ctx, navController, selectionMode, selected)
			},
			onLongPress = remember(item) { FolderRecordingsRowLongPress(item, selectionMode, selected) },
		)
	}
}
