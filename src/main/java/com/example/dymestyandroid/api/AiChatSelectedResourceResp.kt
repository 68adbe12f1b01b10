/*
 * Gson model of a selected resource, where only type is required, other fields default to null,
 * and operationId also reads an operation_id key.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class AiChatSelectedResourceResp(
    val type: String,
    val id: Long? = null,
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String? = null,
    val sourceFolderId: Long? = null,
    val sortOrder: Int? = null,
    val title: String? = null,
    val retrievable: Boolean? = null
)
