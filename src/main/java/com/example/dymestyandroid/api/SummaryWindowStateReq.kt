package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/** 纪要窗口状态上报。 */
data class SummaryWindowStateReq(
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String,
    @SerializedName(value = "inWindow", alternate = ["in_window"])
    val inWindow: Boolean
)
