package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/** Banner 条目 */
data class UserBannerResp(
    val id: Long,
    val title: String?,
    @SerializedName("imageUrl") val imageUrl: String?,
    @SerializedName("linkUrl") val linkUrl: String?,
    @SerializedName("sortOrder") val sortOrder: Int,
    @SerializedName("jumpType") val jumpType: Int
)
