/*
 * Captures a device's identity and connection state, with battery and privacy values kept
 * separately for left and right.
 */
package com.example.dymestyandroid.ui

data class DeviceInfo(
    val name: String,
    val version: String,
    val serialNumber: String,
    val batteryLeft: Int,
    val batteryRight: Int,
    val connected: Boolean,
    val privacyLeft: Boolean,
    val privacyRight: Boolean
)
