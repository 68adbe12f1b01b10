/*
 * Folder record decoded by Gson, where the timestamp and file count fields also accept snake_case
 * keys.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so an absent JSON key leaves zero, an empty string or null.
 */
data class UserFolderResp(
    val id: Long = 0L,
    val uid: Long = 0L,
    val groupCode: String = "",
    val groupName: String = "",
    val groupType: String? = null,
    val parentId: Long = 0L,
    val metadata: String? = null,
    val status: Int = 0,
    @SerializedName(value = "createdAt",  alternate = ["created_at"])
    val createdAt: String? = null,
    @SerializedName(value = "updatedAt",  alternate = ["updated_at"])
    val updatedAt: String? = null,
    @SerializedName(value = "fileCount",  alternate = ["file_count"])
    val fileCount: Long = 0L,

)
