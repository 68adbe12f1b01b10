/*
 * Carries a folder id and its new name for renaming; neither field has a default.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class TranslationFolderUpdateReq(
    val id: Long,
    @SerializedName(value = "folderName", alternate = ["folder_name"])
    val folderName: String,
)
