/*
 * Location request payload where only locationRequestId is required; the other fields default to
 * null.
 */
package com.example.dymestyandroid.assistant.location

data class LocationRequiredPayload(
    val locationRequestId: String,
    val locationContextId: String? = null,
    val permissionPromptText: String? = null,
    val turnStatus: String? = null,
)
