/*
 * Holds one user guide page: its sort order, platform, layout type and blocks.
 */
package com.example.dymestyandroid.support

data class UserGuidePageDto(
    val sortOrder: Int = 0,
    val platform: String? = null,
    val layoutType: String? = null,
    val blocks: List<UserGuideBlockDto>? = null,
)
