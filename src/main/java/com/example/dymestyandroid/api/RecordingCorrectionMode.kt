/*
 * Holds two compile-time string constants, which can be inlined and used in annotations.
 */
package com.example.dymestyandroid.api

object RecordingCorrectionMode {
    const val FAST_V1 = "fast_v1"
    const val REVIEWED_V1 = "reviewed_v1"
}
