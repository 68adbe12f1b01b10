/*
 * Immutable user guide list screen state: categories, items, filter values and status flags.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.support.UserGuideCategory
import com.example.dymestyandroid.support.UserGuideListItem

/**
 * Defaults describe an empty, idle state with nothing selected and no error.
 */
data class UserGuideListUiState(
    val categories: List<UserGuideCategory> = emptyList(),
    val items: List<UserGuideListItem> = emptyList(),
    val selectedCategoryId: Long? = null,
    val keyword: String = "",
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val needNetworkFirst: Boolean = false,
    val error: String? = null
)
