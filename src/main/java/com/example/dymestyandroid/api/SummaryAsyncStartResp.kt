/*
 * Reply to starting an asynchronous summary: the operation id plus separate status strings for the
 * summary, the AI summary and the mind map.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so any key missing from the reply stays null.
 */
data class SummaryAsyncStartResp(
    @SerializedName(value = "operationId", alternate = ["operation_id"]) val operationId: String? = null,
    @SerializedName(value = "summaryStatus", alternate = ["summary_status"]) val summaryStatus: String? = null,
    @SerializedName(value = "aiSummaryStatus", alternate = ["ai_summary_status"]) val aiSummaryStatus: String? = null,
    @SerializedName(value = "summaryMindMapStatus", alternate = ["summary_mind_map_status"]) val summaryMindMapStatus: String? = null
)
