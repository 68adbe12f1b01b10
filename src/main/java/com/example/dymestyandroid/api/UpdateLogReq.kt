/*
 * Holds one log report: connection state, per-side battery and volume, and client details.
 */
package com.example.dymestyandroid.api

/**
 * Only ext has a default, null.
 */
data class UpdateLogReq(
    val eventTime: String,
    val connectionStatus: String,
    val leftBattery: Int,
    val rightBattery: Int,
    val leftVolume: Int,
    val rightVolume: Int,
    val clientDeviceId: String,
    val platform: String,
    val appVersion: String,
    val ext: Map<String, Any>? = null,
)
