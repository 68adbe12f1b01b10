package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * 音频记录更新请求
 */
data class AudioRecordUpdateReq(
    // 使用 SerializedName + alternate 同时兼容 operation_id 与 operationId
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String,    // 关联记录的操作ID
    val transcript: String? = null, // 修改后的原文
    val transcribeSegments: String? = null, // 语音分段
    val summary: String? = null    // 修改后的摘要
)
