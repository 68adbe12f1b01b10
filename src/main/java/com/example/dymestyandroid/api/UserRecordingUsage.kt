package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/**
 * 录音时间使用报告项
 */
data class UserRecordingUsage(
    val id: Long = 0,
    val uid: Long = 0,
    @SerializedName("recordId")
    val recordId: Long = 0,
    @SerializedName("recordName")
    val recordName: String? = null,
    @SerializedName("subscriptionId")
    val subscriptionId: Long = 0,
    @SerializedName("packageType")
    val packageType: String? = null,
    @SerializedName("usedRecordTime")
    val usedRecordTime: Long = 0,
    @SerializedName("createTime")
    val createTime: Long? = null
)
