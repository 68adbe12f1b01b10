/*
 * Generic wrapper that gives paged results one shape whatever field names the server uses.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * Gson also reads records from list, content or rows, and each count from its aliases, while a
 * default Kotlin instance is an empty page numbered 1.
 */
data class TranslationPageResponse<T>(
    @SerializedName(value = "records", alternate = ["list", "content", "rows"])
    val records: List<T> = emptyList(),
    @SerializedName(
        value = "total",
        alternate = ["totalElements", "totalCount", "total_count", "total_rows"]
    )
    val total: Long = 0,
    @SerializedName(value = "size", alternate = ["pageSize", "page_size"])
    val size: Int = 0,
    @SerializedName(
        value = "current",
        alternate = ["pageNum", "page_num", "currentPage", "current_page", "number", "pageNo", "page_no"]
    )
    val current: Int = 1
)
