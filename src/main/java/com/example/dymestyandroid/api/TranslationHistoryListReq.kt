/*
 * Pages translation history, optionally within one folder; defaults request page 1 of 20, and Gson
 * also reads snake_case keys.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class TranslationHistoryListReq(
    @SerializedName(value = "pageNum", alternate = ["page_num"])
    val pageNum: Int = 1,
    @SerializedName(value = "pageSize", alternate = ["page_size"])
    val pageSize: Int = 20,
    @SerializedName(value = "folderId", alternate = ["folder_id"])
    val folderId: Long? = null
)
