package com.example.dymestyandroid.api

/** 单段高亮区间 */
data class UserContentSearchHighlightResp(
    val start: Int? = null,
    val end: Int? = null
)
