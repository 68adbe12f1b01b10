/*
 * Request body that creates a folder from a required groupName.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Gson writes the camelCase names when serializing, and it reads the snake_case alternates only
 * when parsing.
 */
data class UserFolderCreateReq(
    @SerializedName(
        value = "groupName",
        alternate = ["group_name"]
    )
    val groupName: String,

    @SerializedName(
        value = "parentId",
        alternate = ["parent_id"]
    )

    val parentId: Long = 0,

    val metadata: String? = null
)
