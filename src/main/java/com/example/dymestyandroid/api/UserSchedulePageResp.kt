package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * 日程列表分页（/api/v2/user/schedule/list）。字段缺省时为空页：无内容、页数为 0。
 */
data class UserSchedulePageResp(
    val content: List<UserScheduleResp> = emptyList(),
    @SerializedName(value = "totalElements", alternate = ["total_elements"]) val totalElements: Long = 0,
    @SerializedName(value = "totalPages", alternate = ["total_pages"]) val totalPages: Int = 0,
    @SerializedName(value = "pageNumber", alternate = ["page_number"]) val pageNumber: Int = 0,
    @SerializedName(value = "pageSize", alternate = ["page_size"]) val pageSize: Int = 0,
    val first: Boolean = false,
    val last: Boolean = false,
    val empty: Boolean = false
)
