/*
 * Paging request that defaults to pageNum 1 and pageSize 10, with JSON keys matching the property
 * names.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

data class UserRecordingUsageListReq(
    @SerializedName("pageNum")
    val pageNum: Int = 1,
    @SerializedName("pageSize")
    val pageSize: Int = 10
)
