/*
 * Cancel request naming a session and location request; the context id defaults to null.
 */
package com.example.dymestyandroid.assistant.location

data class LocationCancelReq(
    val sessionId: String,
    val locationRequestId: String,
    val locationContextId: String? = null,
)
