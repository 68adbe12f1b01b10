package com.example.dymestyandroid.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 语言菜单正文：在 DropdownMenu 的 [ColumnScope] 中调用 [menuContent]。 */
internal class LanguageChipMenuContent(
    private val menuContent: @Composable ColumnScope.() -> Unit,
    private val dropdownMenuScope: ColumnScope,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Supplies the DropdownMenu's ColumnScope as receiver, so the menu content fits where a
        // plain no-argument composable is expected.
        menuContent(dropdownMenuScope)
    }
}
