package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/** 分页结构（Spring Page 风格）。 */
data class PagePayload<T>(
    val content: List<T> = emptyList(),
    val totalElements: Long = 0,
    val totalPages: Int = 0,
    @SerializedName(value = "size", alternate = ["pageSize"]) val size: Int = 0,
    @SerializedName(value = "number", alternate = ["pageNumber", "page"]) val number: Int = 0,
    val first: Boolean = false,
    val last: Boolean = false,
    val empty: Boolean = false
)
