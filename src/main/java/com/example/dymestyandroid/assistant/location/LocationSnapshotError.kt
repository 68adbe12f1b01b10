/*
 * Pairs an optional reason with an optional message describing a snapshot error.
 */
package com.example.dymestyandroid.assistant.location

data class LocationSnapshotError(
    val reason: String? = null,
    val message: String? = null
)
