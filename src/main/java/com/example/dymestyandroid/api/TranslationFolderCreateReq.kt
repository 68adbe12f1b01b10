/*
 * Folder creation request. Gson writes camelCase keys and also reads snake_case ones, and parentId
 * defaults to null.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class TranslationFolderCreateReq(
    @SerializedName(value = "folderName", alternate = ["folder_name"])
    val folderName: String,
    @SerializedName(value = "parentId", alternate = ["parent_id"])
    val parentId: Long? = null,
)
