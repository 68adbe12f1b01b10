/*
 * Response payload with optional id and createdAt string, both null by default.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class ClientLogUploadResp(
    val id: Long? = null,
    @SerializedName("createdAt") val createdAt: String? = null,
)
