/*
 * Request body that updates a user file, which is identified by a required operationId.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Filename and userGroupCode default to null, so a caller sets only the values it wants to send.
 */
data class UserFileUpdateReq(
    @SerializedName(
        value = "operationId",
        alternate = ["operation_id"]
    )
    val operationId: String,
    
    val filename: String? = null,

    @SerializedName(
        value = "userGroupCode",
        alternate = ["user_group_code"]
    )

    val userGroupCode: String? = null
)
