/*
 * Holds one guide step: its sort order, platform, title, body text and media list.
 */
package com.example.dymestyandroid.support

data class UserGuideStepDto(
    val sortOrder: Int = 0,
    val platform: String? = null,
    val title: String? = null,
    val body: String? = null,
    val media: List<UserGuideMediaDto>? = null,
)
