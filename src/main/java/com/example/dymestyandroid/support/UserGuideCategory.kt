/*
 * Describes a guide category; absent values fall back to id 0L, a null title and order 0.
 */
package com.example.dymestyandroid.support

data class UserGuideCategory(
    val id: Long = 0L,
    val title: String? = null,
    val sortOrder: Int = 0,
)
