/*
 * Carries a record's text, summary and operation id, each of which may be null.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Gson fills summaryLanguage from either the summaryLanguage or the summary_language JSON key.
 */
data class RecordData(
    val text: String?,
    val summary: String?,
    val operation_id: String?,
    @SerializedName(value = "summaryLanguage", alternate = ["summary_language"])
    val summaryLanguage: String? = null
)
