package com.example.dymestyandroid.api

import com.google.gson.annotations.SerializedName

/** 设备同步 V2 返回的 data */
data class DeviceSyncV2Data(
    @SerializedName(value = "grantedFirstBindTrial30d", alternate = ["granted_first_bind_trial_30d"])
    val grantedFirstBindTrial30d: Boolean = false,
)
