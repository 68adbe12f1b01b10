/*
 * Identifies one audio record update by update id, record id and type, reading camelCase or
 * snake_case keys.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class AudioRecordUpdateAck(
    @SerializedName(value = "updateId", alternate = ["update_id"])
    val updateId: Long = 0L,
    @SerializedName(value = "recordId", alternate = ["record_id"])
    val recordId: Long = 0L,
    val type: String = ""
)
