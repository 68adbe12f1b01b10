/*
 * Pairs a nullable SttResult with a timeout flag that defaults to false.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.SttResult

data class PollTranscriptionStatusResult(
    val result: SttResult?,
    val timedOut: Boolean = false
)
