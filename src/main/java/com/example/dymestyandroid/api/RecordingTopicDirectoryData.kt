/*
 * Status snapshot for one operation. operationId also reads the operation_id key, and status feeds
 * the RecordingTopicDirectoryStatus checks.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class RecordingTopicDirectoryData(
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String? = null,
    val created: Boolean? = null,
    val status: String = "",
    val chapters: List<RecordingTopicDirectoryChapter> = emptyList(),
    val errorCode: String? = null,
)
