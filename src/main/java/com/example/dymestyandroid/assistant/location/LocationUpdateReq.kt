/*
 * Carries a device location update for a session; sessionId, locationContextId and deviceLocation
 * are required, while the request id and user decision may be null.
 */
package com.example.dymestyandroid.assistant.location

data class LocationUpdateReq(
    val sessionId: String,
    val locationRequestId: String? = null,
    val locationContextId: String,
    val deviceLocation: DeviceLocationPayload,
    val userDecision: String? = null
)
