package com.example.dymestyandroid.api

/**
 * 生成的纪要短标题。
 */
data class SummaryTitleResp(
    val title: String? = null
)
