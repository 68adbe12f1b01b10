/*
 * Raw media record for a guide, with every field optional or defaulted.
 */
package com.example.dymestyandroid.support

data class UserGuideMediaDto(
    val role: String? = null,
    val blockType: String? = null,
    val url: String? = null,
    val sortOrder: Int = 0,
)
