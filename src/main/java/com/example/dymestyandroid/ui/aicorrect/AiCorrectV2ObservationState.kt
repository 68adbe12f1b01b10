/*
 * Tracks loading, result body and error text for one observation, keyed by its id.
 */
package com.example.dymestyandroid.ui.aicorrect

data class AiCorrectV2ObservationState(
    val observationId: String,
    val loading: Boolean = false,
    val body: String? = null,
    val error: String? = null,
)
