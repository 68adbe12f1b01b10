/*
 * Holds the paging and parent-folder filter for a folder list request, with Gson names that mirror
 * the folder DTO's keys.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * With no arguments, the request asks for page 1 with 20 items per page and leaves parentId null.
 */
data class TranslationFolderListReq(
    @SerializedName(value = "pageNum", alternate = ["page_num"])
    val pageNum: Int = 1,
    @SerializedName(value = "pageSize", alternate = ["page_size"])
    val pageSize: Int = 20,
    @SerializedName(value = "parentId", alternate = ["parent_id"])
    val parentId: Long? = null,
)
