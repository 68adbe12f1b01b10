/*
 * Cancel response whose turn id and turn status both default to null.
 */
package com.example.dymestyandroid.assistant.location

data class LocationCancelResp(
    val turnId: String? = null,
    val turnStatus: String? = null,
)
