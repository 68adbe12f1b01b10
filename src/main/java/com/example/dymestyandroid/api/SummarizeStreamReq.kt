/*
 * Request body for a streamed summary. Gson writes each key in camelCase and also accepts the
 * snake_case spelling when parsing.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Unlike the async request, language, templateId and operationId are required here. includeMindMap
 * defaults to true and pipelineMode defaults to "direct".
 */
data class SummarizeStreamReq(
    val language: String,
    @SerializedName(value = "templateId", alternate = ["template_id"]) val templateId: Int,
    @SerializedName(value = "operationId", alternate = ["operation_id"]) val operationId: String,
    @SerializedName(value = "pipelineMode", alternate = ["pipeline_mode"]) val pipelineMode: String = "direct",
    @SerializedName(value = "clientLocale", alternate = ["client_locale"]) val clientLocale: String? = null,
    @SerializedName(value = "includeMindMap", alternate = ["include_mind_map"]) val includeMindMap: Boolean = true,
    @SerializedName(value = "inWindow", alternate = ["in_window"]) val inWindow: Boolean? = null
)
