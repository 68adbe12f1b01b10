package com.example.dymestyandroid.api

// 批量删除会话请求DTO（支持单个或多个会话ID）
data class DeleteSessionReq(
    val sessionId: String? = null,
    val sessionIds: List<String>? = null
)
