/*
 * Location query keyed by session id; request and context ids default to null.
 */
package com.example.dymestyandroid.assistant.location

data class LocationQueryReq(
    val sessionId: String,
    val locationRequestId: String? = null,
    val locationContextId: String? = null,
)
