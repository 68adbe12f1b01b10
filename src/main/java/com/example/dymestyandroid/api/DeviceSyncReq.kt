package com.example.dymestyandroid.api

// 同步设备请求体
data class DeviceSyncReq(
    val uid: Long,
    val deviceName: String,
    val version: String,
    val uniqueId: String,
    val model: String
)
