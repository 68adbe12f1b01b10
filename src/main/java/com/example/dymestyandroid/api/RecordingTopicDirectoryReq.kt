/*
 * Request body for both the ensure and detail calls. Gson writes it under the camelCase name.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class RecordingTopicDirectoryReq(
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String,
)
