/*
 * Holds the second-version transcription payload: text, operation and record ids, and summary and
 * transcribe statuses.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Gson reads each annotated field from either its camelCase or snake_case key. Every field
 * defaults to null, so keys missing from the JSON stay null.
 */
data class SttV2Data(
    val text: String? = null,
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String? = null,
    @SerializedName(value = "recordId", alternate = ["record_id"])
    val recordId: Long? = null,
    @SerializedName(value = "summaryStatus", alternate = ["summary_status"])
    val summaryStatus: String? = null,
    @SerializedName(value = "transcribeStatus", alternate = ["transcribe_status"])
    val transcribeStatus: String? = null
)
