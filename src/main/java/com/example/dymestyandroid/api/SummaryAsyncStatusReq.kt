/*
 * Request body that asks for an asynchronous summary's status by operation id.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class SummaryAsyncStatusReq(
    @SerializedName(value = "operationId", alternate = ["operation_id"]) val operationId: String
)
