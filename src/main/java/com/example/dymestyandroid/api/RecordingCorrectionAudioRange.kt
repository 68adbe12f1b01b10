/*
 * Holds a millisecond range in which either end may be absent.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionAudioRange(
    val startMs: Long? = null,
    val endMs: Long? = null
)
