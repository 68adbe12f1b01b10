package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/** 翻译历史列表项 */
data class TranslationHistoryItemDto(
    val id: Long,
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String? = null,
    @SerializedName(value = "folderId", alternate = ["folder_id"])
    val folderId: Long? = null,
    val duration: Int? = null,
    @SerializedName(value = "fileSize", alternate = ["file_size"])
    val fileSize: Long? = null,
    @SerializedName(value = "translationStatus", alternate = ["translation_status"])
    val translationStatus: String? = null,
    @SerializedName(value = "summaryStatus", alternate = ["summary_status"])
    val summaryStatus: String? = null,
    @SerializedName(value = "fileName", alternate = ["file_name"])
    val fileName: String? = null,
    @SerializedName(value = "filenameUpdated", alternate = ["filename_updated"])
    val filenameUpdated: Int = 0,
    @SerializedName(value = "sourceLang", alternate = ["source_lang"])
    val sourceLang: String? = null,
    @SerializedName(value = "targetLang", alternate = ["target_lang"])
    val targetLang: String? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,
    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: String? = null,
    @SerializedName(value = "pipelineMode", alternate = ["pipeline_mode"])
    val pipelineMode: String? = null,
)
