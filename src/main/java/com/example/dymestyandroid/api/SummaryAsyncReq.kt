/*
 * Request body that starts an asynchronous summary. Only operationId is required, and Gson accepts
 * both camelCase and snake_case keys.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * A default Gson instance leaves null fields out of the JSON. includeMindMap defaults to false,
 * unlike the streaming request.
 */
data class SummaryAsyncReq(
    val language: String? = null,
    @SerializedName(value = "templateId", alternate = ["template_id"]) val templateId: Int? = null,
    @SerializedName(value = "operationId", alternate = ["operation_id"]) val operationId: String,
    @SerializedName(value = "clientLocale", alternate = ["client_locale"]) val clientLocale: String? = null,
    @SerializedName(value = "includeMindMap", alternate = ["include_mind_map"]) val includeMindMap: Boolean = false,
    @SerializedName(value = "inWindow", alternate = ["in_window"]) val inWindow: Boolean? = null
)
