/*
 * Renders the folder at a given index as a picker row whose tap writes that folder into the shared
 * browsingFolder state.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class FolderItemContent(
    private val items: List<VoiceResourceFolderItem>,
    private val browsingFolder: MutableState<VoiceResourceFolderItem?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val item = items[index]
        PickerFolderRow(
            item.title,
            item.count,
            { browsingFolder.value = item },
        )
    }
}
