/*
 * Renders a lazy list item through GetLocalRecordingListItem, handing it a callback that sets the
 * shared showFolderInput flag to true.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class FolderInputItemContent(
    private val showFolderInput: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        GetLocalRecordingListItem { showFolderInput.value = true }
    }
}
