/*
 * Describes one change to an audio record: its update and record ids, change type, optional new
 * content, and creation and update times kept as raw strings.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Each field accepts either its camelCase key or the snake_case alternate, so both payload styles
 * deserialize.
 */
data class AudioRecordUpdateItem(
    @SerializedName(value = "updateId", alternate = ["update_id"])
    val updateId: Long = 0L,
    @SerializedName(value = "recordId", alternate = ["record_id"])
    val recordId: Long = 0L,
    val type: String = "",
    @SerializedName(value = "updatedContent", alternate = ["updated_content"])
    val updatedContent: String? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,
    @SerializedName(value = "updateTime", alternate = ["update_time"])
    val updateTime: String? = null
)
