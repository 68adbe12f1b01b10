/*
 * Carries a location update's outcome; every field is nullable and defaults to null, so any of
 * them may be absent.
 */
package com.example.dymestyandroid.assistant.location

data class LocationUpdateResp(
    val applied: Boolean? = null,
    val acceptedRevision: Long? = null,
    val reason: String? = null,
    val turnId: String? = null,
    val turnStatus: String? = null,
    val locationRequestId: String? = null,
    val message: String? = null
)
