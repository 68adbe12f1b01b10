/*
 * Summary request for an operation, where templateId is optional, and only clientLocale and
 * includeMindMap also read snake_case keys.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class TranslationSummaryReq(
    val operationId: String,
    val templateId: Int? = null,
    @SerializedName(value = "clientLocale", alternate = ["client_locale"]) val clientLocale: String? = null,
    @SerializedName(value = "includeMindMap", alternate = ["include_mind_map"]) val includeMindMap: Boolean = false
)
