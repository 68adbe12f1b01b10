/*
 * Carries snapshot details as flat fields: turnStatus must be given, while the answer text, error
 * message and the rest default to null.
 */
package com.example.dymestyandroid.assistant.location

data class LocationSnapshotPayload(
    val turnStatus: String,
    val answerContent: String? = null,
    val errorMessage: String? = null,
    val locationRequestId: String? = null,
    val reason: String? = null,
    val turnId: String? = null,
    val snapshotVersion: Long? = null,
    val found: Boolean? = null
)
