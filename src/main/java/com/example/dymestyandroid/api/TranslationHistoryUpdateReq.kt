/*
 * Update payload for the translation history entry with this id, where folderId and fileName stay
 * null unless given.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class TranslationHistoryUpdateReq(
    val id: Long,
    @SerializedName(value = "folderId", alternate = ["folder_id"])
    val folderId: Long? = null,
    @SerializedName(value = "fileName", alternate = ["file_name"])
    val fileName: String? = null
)
