/*
 * Stores the chosen folder name in the shared picked state when its option is clicked.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

/** 选择文件夹。 */
internal class FolderRecordingsPickAction(
    private val name: String,
    private val picked: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        picked.value = name
    }
}
