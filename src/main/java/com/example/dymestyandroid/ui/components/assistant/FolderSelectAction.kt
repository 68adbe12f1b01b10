/*
 * Callback that makes the captured folder the browsed one by writing it into the shared state
 * holder.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.runtime.MutableState

internal class FolderSelectAction(
    private val folder: VoiceResourceFolderItem,
    private val browsingFolder: MutableState<VoiceResourceFolderItem?>
) : () -> Unit {
    override fun invoke() {
        browsingFolder.value = folder
    }
}
