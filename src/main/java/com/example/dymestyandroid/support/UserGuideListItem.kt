/*
 * One guide entry in a list, with a default for every field.
 */
package com.example.dymestyandroid.support

data class UserGuideListItem(
    val id: Long = 0,
    val categoryId: Long = 0,
    val title: String? = null,
    val coverUrl: String? = null,
    val sortOrder: Int = 0,
)
