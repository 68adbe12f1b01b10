/*
 * A click handler that makes the given folder the browsed one by writing it into shared
 * browsingFolder state.
 */
package com.example.dymestyandroid.ui.components.assistant

import androidx.compose.runtime.MutableState

internal class BrowseFolderAction(
    private val folder: VoiceResourceFolderItem,
    private val browsingFolder: MutableState<VoiceResourceFolderItem?>
) : () -> Unit {
    override fun invoke() {
        browsingFolder.value = folder
    }
}
