/*
 * Renders the same lazy list item as the local folder input: GetLocalRecordingListItem with a
 * callback that sets showFolderInput to true.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TranslationFolderInputItemContent(
    private val showFolderInput: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        GetLocalRecordingListItem { showFolderInput.value = true }
    }
}
