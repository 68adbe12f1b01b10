/*
 * Holds one page of user folders decoded by Gson, accepting camelCase or snake_case names for the
 * count and paging fields, with zero, false or empty defaults for every field.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class PageResponseUserFolderResp(
    val content: List<UserFolderResp> = emptyList(),
    @SerializedName(value = "totalElements", alternate = ["total_elements"]) val totalElements: Long = 0,
    @SerializedName(value = "totalPages", alternate = ["total_pages"]) val totalPages: Long = 0,
    @SerializedName(value = "pageNumber", alternate = ["page_number"]) val pageNumber: Long = 0,
    @SerializedName(value = "pageSize", alternate = ["page_size"]) val pageSize: Long = 0,
    val first: Boolean = false,
    val last: Boolean = false,
    val empty: Boolean = false
)
