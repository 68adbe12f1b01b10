/*
 * Holds one guide's detail, tied to its category through categoryId; pages and steps default to
 * null, not to empty lists.
 */
package com.example.dymestyandroid.support

data class UserGuideDetailDto(
    val id: Long = 0L,
    val categoryId: Long = 0L,
    val title: String? = null,
    val sortOrder: Int = 0,
    val displayMode: String? = null,
    val presentation: String? = null,
    val pages: List<UserGuidePageDto>? = null,
    val steps: List<UserGuideStepDto>? = null,
)
