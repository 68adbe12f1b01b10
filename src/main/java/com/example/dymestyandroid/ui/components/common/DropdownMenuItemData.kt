package com.example.dymestyandroid.ui.components.common

import androidx.compose.runtime.Composable

/**
 * 下拉菜单项数据
 */
data class DropdownMenuItemData(
    val text: String,
    val icon: (@Composable () -> Unit)? = null
)
