/*
 * Carries one raw guide block; every text field may be null and sortOrder defaults to zero.
 */
package com.example.dymestyandroid.support

data class UserGuideBlockDto(
    val blockType: String? = null,
    val slot: String? = null,
    val source: String? = null,
    val content: String? = null,
    val url: String? = null,
    val sortOrder: Int = 0,
)
