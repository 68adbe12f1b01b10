/*
 * Holds one correction observation, and every field has a default, so a payload may leave any of
 * them out.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionObservation(
    val observationId: String = "",
    val sourceType: String? = null,
    val provider: String? = null,
    val body: String? = null,
    val results: List<Any>? = null,
    val partial: Boolean? = null,
    val contentHash: String? = null
)
