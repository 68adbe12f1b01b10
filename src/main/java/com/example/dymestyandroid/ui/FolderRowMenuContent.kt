/*
 * Builds the optional edit and delete entries of a folder row's dropdown menu. Each entry is shown
 * only when its flag is set. Each one first writes false to the caller-supplied showMenu state,
 * then invokes its callback.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 文件夹行下拉菜单中的菜单项：点击后先收起菜单，再执行对应操作。
 */
internal class FolderRowMenuContent(
    private val canEdit: Boolean,
    private val onLongPress: () -> Unit,
    private val canDelete: Boolean,
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // With both flags false nothing is emitted, so the menu opens empty.
        if (canEdit) {
            DropdownMenuItem(
                text = { Text("编辑") },
                onClick = {
                    showMenu.value = false
                    onLongPress()
                }
            )
        }
        if (canDelete) {
            DropdownMenuItem(
                text = { Text("删除") },
                onClick = {
                    showMenu.value = false
                    onDelete()
                }
            )
        }
    }
}
