/*
 * Gson model of one user file's detail response, holding its identifiers, paths, processing
 * statuses, transcript segments, summary text and metadata. Each multiword property reads either
 * its camelCase or its snake_case JSON key through SerializedName alternates.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * and keys missing from the JSON keep these defaults. Statuses stay raw strings. The language
 * property reads any of three keys: language, summary_language or summaryLanguage.
 */
data class UserFileDetailResp(
    val id: Long = 0,
    val uid: Long = 0,
    val filename: String = "",
    @SerializedName(value = "localPath", alternate = ["local_path"])
    val localPath: String? = null,
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String? = null,
    @SerializedName(value = "noiseReductionFilePath", alternate = ["noise_reduction_file_path"])
    val noiseReductionFilePath: String? = null,
    @SerializedName(value = "userGroupCode", alternate = ["user_group_code"])
    val userGroupCode: String? = null,
    @SerializedName(value = "summaryStatus", alternate = ["summary_status"])
    val summaryStatus: String? = null,
    @SerializedName(value = "transcribeStatus", alternate = ["transcribe_status"])
    val transcribeStatus: String? = null,
    @SerializedName(value = "aiSummaryStatus", alternate = ["ai_summary_status"])
    val aiSummaryStatus: String? = null,
    @SerializedName(value = "transcribeSegments", alternate = ["transcribe_segments"])
    val transcribeSegments: List<Segment>? = null,
    val transcript: String? = null,
    val summary: String? = null,
    @SerializedName(
        value = "language",
        alternate = ["summary_language", "summaryLanguage"]
    )
    val language: String? = null,
    @SerializedName(value = "filenameUpdated", alternate = ["filename_updated"])
    val filenameUpdated: Int = 0,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,
    val duration: Int? = null,
    @SerializedName(value = "pipelineMode", alternate = ["pipeline_mode"])
    val pipelineMode: String? = null
)
