package com.example.dymestyandroid.api

/** 单字段命中 */
data class UserContentSearchFieldMatchResp(
    val field: String? = null,
    val snippet: String? = null,
    val snippetOffsetInField: Int? = null,
    val highlights: List<UserContentSearchHighlightResp>? = null
)
