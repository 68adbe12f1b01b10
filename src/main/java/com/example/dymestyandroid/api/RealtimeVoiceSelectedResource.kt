/*
 * Holds one resource chosen for a realtime voice session. Gson writes operationId under that key
 * but also reads it from operation_id.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class RealtimeVoiceSelectedResource(
    val type: String,
    val id: Long? = null,
    @SerializedName(value = "operationId", alternate = ["operation_id"])
    val operationId: String? = null
)
