/*
 * Resume request whose context id, unlike in the cancel request, is required and not nullable.
 */
package com.example.dymestyandroid.assistant.location

data class LocationResumeReq(
    val sessionId: String,
    val locationRequestId: String,
    val locationContextId: String,
)
