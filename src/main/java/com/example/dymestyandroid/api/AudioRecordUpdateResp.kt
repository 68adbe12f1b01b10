package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * 音频记录更新响应
 * 字段同时兼容 snake_case 与 camelCase
 */
data class AudioRecordUpdateResp(
    @SerializedName(value = "updateId", alternate = ["update_id"])
    val updateId: Long = 0L,
    @SerializedName(value = "recordId", alternate = ["record_id"])
    val recordId: Long = 0L,
    val type: String = "",
    @SerializedName(value = "updatedContent", alternate = ["updated_content"])
    val updatedContent: String? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,
    @SerializedName(value = "updateTime", alternate = ["update_time"])
    val updateTime: String? = null,
    val updates: List<AudioRecordUpdateItem> = emptyList()
)
