package com.example.dymestyandroid.api

/**
 * 主题目录的解析/认证结果。
 */
data class TopicDirectoryEnsureResult(
    val data: RecordingTopicDirectoryData? = null,
    val topLevelFailed: Boolean = false,
    val httpCode: Int? = null,
    val message: String? = null
)
