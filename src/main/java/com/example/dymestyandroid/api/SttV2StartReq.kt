/*
 * Builds the request body that starts a second-version transcription for a file URL and recording
 * time.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Gson writes these fields under their camelCase names and accepts the snake_case alternates only
 * when reading. The detection flag defaults to "1" and the group code to "Default".
 */
data class SttV2StartReq(
    val fileUrl: String,
    val recordTime: Int,
    val emptyRecordingDetection: String = "1",
    @SerializedName(value = "userGroupCode", alternate = ["user_group_code"])
    val userGroupCode: String? = "Default",
    val language: String? = null,
    @SerializedName(value = "firmwareVersion", alternate = ["firmware_version"])
    val firmwareVersion: Int? = null,
    @SerializedName(value = "sourceType", alternate = ["source_type"])
    val sourceType: Int? = null
)
