/*
 * Holds one grouped block of user guide items together with its title and display flags.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.support.UserGuideListItem

private data class GuideListSection(
    val categoryId: Long?,
    val title: String,
    val items: List<UserGuideListItem>,
    val showTitle: Boolean,
    val isFirst: Boolean,
)
