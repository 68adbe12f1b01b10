package com.example.dymestyandroid.update

/**
 * 更新检查结果对象
 */
data class UpdateCheckResult(
    val needUpdate: Boolean,
    val currentVersion: String,
    val latestVersion: String,
    val url: String,
    val text: String? = null
)
