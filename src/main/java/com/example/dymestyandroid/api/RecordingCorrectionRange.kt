/*
 * Holds a span from start to end, both zero by default, with an optional unit.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionRange(
    val start: Int = 0,
    val end: Int = 0,
    val unit: String? = null
)
