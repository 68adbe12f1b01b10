/*
 * Request body for a streamed summary of a translation history entry, which Gson writes under
 * camelCase names and also reads from snake_case keys.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Kotlin callers that leave out pipelineMode send "direct", with no locale and no mind map.
 */
data class TranslationHistorySummaryStreamReq(
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String,
    @SerializedName(value = "templateId", alternate = ["template_id"])
    val templateId: Int,
    @SerializedName(value = "pipelineMode", alternate = ["pipeline_mode"])
    val pipelineMode: String = "direct",
    @SerializedName(value = "clientLocale", alternate = ["client_locale"])
    val clientLocale: String? = null,
    @SerializedName(value = "includeMindMap", alternate = ["include_mind_map"])
    val includeMindMap: Boolean = false
)
