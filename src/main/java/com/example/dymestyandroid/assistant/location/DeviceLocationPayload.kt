/*
 * Carries a device location report; permission, status and revision are required, while
 * coordinates, accuracy, coordinate system and capture time default to null.
 */
package com.example.dymestyandroid.assistant.location

data class DeviceLocationPayload(
    val permission: String,
    val status: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Double? = null,
    val coordinateSystem: String? = null,
    val revision: Long,
    val capturedAt: String? = null,
)
