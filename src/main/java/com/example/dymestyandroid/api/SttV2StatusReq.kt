/*
 * Carries the single operation id used to ask for a transcription's status.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class SttV2StatusReq(
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String
)
