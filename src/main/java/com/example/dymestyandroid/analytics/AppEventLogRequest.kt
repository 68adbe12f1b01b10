package com.example.dymestyandroid.analytics

/**
 * AppEventLogRequest: 应用事件日志请求体。
 *
 * ext 为扁平 STRING 字典。
 */
data class AppEventLogRequest(
    val uid: Long?,
    val sessionId: String?,
    val eventTime: String,
    val module: String,
    val action: String,
    val page: String?,
    val platform: String,
    val appVersion: String?,
    val osVersion: String?,
    val deviceModel: String?,
    val clientDeviceId: String?,
    val glassesModel: String?,
    val glassesFirmware: String?,
    val result: Int?,
    val errorCode: String?,
    val errorMessage: String?,
    val durationMs: Int?,
    val remark: String?,
    val ext: Map<String, String>?,
)
