/*
 * Describes one schedule change sent in a push request and serialized by Gson. Every field is
 * nullable with a null default, so a caller can fill any subset, and a few fields carry custom
 * JSON names or adapters.
 */
package com.example.dymestyandroid.api

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/**
 * Gson writes the SerializedName value and also accepts the alternates on read. So opType stays
 * camelCase but also reads op_type, while eventTime, eventEndTime and isAllDay are written in
 * snake_case. The four time fields go through the named JsonAdapter classes instead of default
 * conversion.
 */
data class UserSchedulePushOp(
    @SerializedName(value = "opType", alternate = ["op_type"])
    val opType: String? = null,
    val clientSyncId: String? = null,
    @JsonAdapter(UserScheduleFlexibleTimeAdapter::class)
    val clientUpdatedAt: String? = null,
    val clientLocale: String? = null,
    val baseVersion: Long? = null,
    val title: String? = null,
    val content: String? = null,
    @JsonAdapter(UserScheduleEpochMsAdapter::class)
    @SerializedName(value = "event_time", alternate = ["eventTime"])
    val eventTime: Long? = null,
    @JsonAdapter(UserScheduleEpochMsAdapter::class)
    @SerializedName(value = "event_end_time", alternate = ["eventEndTime"])
    val eventEndTime: Long? = null,
    val timezone: String? = null,
    @SerializedName(value = "is_all_day", alternate = ["isAllDay"])
    val isAllDay: Boolean? = null,
    val reminderEnabled: Boolean? = null,
    @JsonAdapter(UserScheduleFlexibleTimeAdapter::class)
    val reminderTime: String? = null,
    val repeatType: String? = null,
    val cronExpression: String? = null,
    val sourceType: String? = null,
    val sourceId: String? = null,
    val changedFields: List<String>? = null,
)
