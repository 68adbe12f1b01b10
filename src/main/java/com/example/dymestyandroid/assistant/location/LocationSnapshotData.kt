/*
 * Holds one location snapshot's state, with a nested optional answer and error; every field
 * defaults to null, so any subset may be missing.
 */
package com.example.dymestyandroid.assistant.location

data class LocationSnapshotData(
    val found: Boolean? = null,
    val turnId: String? = null,
    val turnStatus: String? = null,
    val snapshotVersion: Long? = null,
    val userMessageId: Long? = null,
    val locationRequestId: String? = null,
    val reason: String? = null,
    val answer: LocationSnapshotAnswer? = null,
    val error: LocationSnapshotError? = null,
    val message: String? = null
)
