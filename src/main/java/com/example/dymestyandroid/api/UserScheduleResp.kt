package com.example.dymestyandroid.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** 日程返回的数据。 */
data class UserScheduleResp(
    val id: Long? = null,
    val clientSyncId: String? = null,
    val title: String? = null,
    val content: String? = null,
    @SerializedName("event_time", alternate = ["eventTime"])
    @JsonAdapter(UserScheduleEpochMsAdapter::class)
    val eventTime: Long? = null,
    @SerializedName("event_end_time", alternate = ["eventEndTime"])
    @JsonAdapter(UserScheduleEpochMsAdapter::class)
    val eventEndTime: Long? = null,
    val timezone: String? = null,
    @SerializedName("is_all_day", alternate = ["isAllDay"])
    val isAllDay: Boolean? = null,
    val reminderEnabled: Boolean? = null,
    @JsonAdapter(UserScheduleFlexibleTimeAdapter::class)
    val reminderTime: String? = null,
    val repeatType: String? = null,
    val cronExpression: String? = null,
    val sourceType: String? = null,
    val sourceId: String? = null,
    val changeSeq: Long? = null,
    val version: Long? = null,
    val deleted: Boolean? = null,
    @JsonAdapter(UserScheduleFlexibleTimeAdapter::class)
    val deletedAt: String? = null,
    @JsonAdapter(UserScheduleFlexibleTimeAdapter::class)
    val serverUpdatedAt: String? = null,
    val clientLocale: String? = null
)
