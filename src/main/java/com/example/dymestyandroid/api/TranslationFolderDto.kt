/*
 * Describes one translation folder for Gson to map from JSON, and each renamed field accepts
 * either its camelCase or its snake_case key.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * When built in Kotlin, only id and folderName must be given; folderCode and both timestamps
 * default to null, and parentId defaults to 0.
 */
data class TranslationFolderDto(
    val id: Long,
    @SerializedName(value = "folderCode", alternate = ["folder_code"])
    val folderCode: String? = null,
    @SerializedName(value = "folderName", alternate = ["folder_name"])
    val folderName: String,
    @SerializedName(value = "parentId", alternate = ["parent_id"])
    val parentId: Long = 0,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,
    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: String? = null,
)
