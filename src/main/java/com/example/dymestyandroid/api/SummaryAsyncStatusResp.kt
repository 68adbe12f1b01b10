/*
 * Gson model of the status payload for an asynchronous summary operation. It carries the summary
 * text and its statuses, the language, the mind map and the pipeline mode.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so keys missing from the JSON stay null. Alternate
 * names also accept snake_case keys, and language accepts two other spellings.
 */
data class SummaryAsyncStatusResp(
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String? = null,
    @SerializedName(value = "summaryStatus", alternate = ["summary_status"])
    val summaryStatus: String? = null,
    @SerializedName(value = "aiSummaryStatus", alternate = ["ai_summary_status"])
    val aiSummaryStatus: String? = null,
    val summary: String? = null,
    @SerializedName(value = "language", alternate = ["summary_language", "summaryLanguage"])
    val language: String? = null,
    @SerializedName(value = "summaryMindMapStatus", alternate = ["summary_mind_map_status"])
    val summaryMindMapStatus: String? = null,
    @SerializedName(value = "summaryMindMap", alternate = ["summary_mind_map"])
    val summaryMindMap: SummaryMindMap? = null,
    @SerializedName(value = "pipelineMode", alternate = ["pipeline_mode"])
    val pipelineMode: String? = null
)
