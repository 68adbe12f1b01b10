package com.example.dymestyandroid.api

/** 生成纪要标题 v2 */
data class SummaryTitleV2Req(
    val language: String,
    val operationId: String
)
