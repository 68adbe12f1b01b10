package com.example.dymestyandroid.navigation

/**
 * 摘要生成成功后回传上一页的导航参数。
 */
data class SummaryReadyPayload(
    val operationId: String,
    val source: String,
)
