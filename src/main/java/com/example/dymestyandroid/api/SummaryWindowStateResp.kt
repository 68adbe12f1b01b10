package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/** 纪要窗口状态上报响应 */
data class SummaryWindowStateResp(
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String? = null,
    @SerializedName(value = "inWindow", alternate = ["in_window"])
    val inWindow: Boolean? = null
)
