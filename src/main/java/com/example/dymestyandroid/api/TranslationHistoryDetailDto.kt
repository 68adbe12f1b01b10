/*
 * Holds one translation-history record as Gson reads it from JSON: identifiers, file metadata, the
 * language pair, original and translated text, summary and mind-map results with their status
 * strings, and timestamps. Each annotated field accepts either its camelCase key or its snake_case
 * alternate when reading, and Gson writes it back under the camelCase name. Every field except id
 * is nullable or has a default, so a sparse payload still parses.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Because id has no default, Kotlin generates no no-argument constructor. Gson then creates the
 * object without running the constructor. Keys missing from the JSON therefore stay null, or 0 for
 * id and filenameUpdated, instead of taking the declared defaults.
 */
data class TranslationHistoryDetailDto(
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
    @SerializedName(value = "originalText", alternate = ["original_text"])
    val originalText: String? = null,
    @SerializedName(value = "translatedText", alternate = ["translated_text"])
    val translatedText: String? = null,
    @SerializedName(value = "summaryContent", alternate = ["summary_content"])
    val summaryContent: String? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,
    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: String? = null,
    @SerializedName(value = "summaryMindMapStatus", alternate = ["summary_mind_map_status"])
    val summaryMindMapStatus: String? = null,
    @SerializedName(value = "summaryMindMap", alternate = ["summary_mind_map"])
    val summaryMindMap: SummaryMindMap? = null,
    @SerializedName(value = "pipelineMode", alternate = ["pipeline_mode"])
    val pipelineMode: String? = null,
)
