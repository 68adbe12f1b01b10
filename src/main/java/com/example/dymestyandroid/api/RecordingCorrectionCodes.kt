/*
 * Numbers the result codes for recording correction as constants, running consecutively from 10020
 * to 10034.
 */
package com.example.dymestyandroid.api

/**
 * Because each value is const, it is inlined where used, so changing a number requires recompiling
 * callers.
 */
object RecordingCorrectionCodes {
    const val RECORD_UNAVAILABLE = 10020
    const val TRANSCRIPT_NOT_READY = 10021
    const val EMPTY_TRANSCRIPT = 10022
    const val FEATURE_DISABLED = 10023
    const val ALREADY_RUNNING = 10024
    const val IDEMPOTENCY_MISMATCH = 10025

    const val VERSION_CONFLICT = 10026
    const val SOURCE_CHANGED = 10027
    const val SOURCE_AMBIGUOUS = 10028
    const val AUDIO_UNAVAILABLE = 10029
    const val IDEMPOTENCY_UNKNOWN = 10030
    const val PROVIDER_UNAVAILABLE = 10031
    const val RATE_LIMITED = 10032
    const val INVALID_ANALYSIS = 10033
    const val STATE_NOT_ALLOWED = 10034
}
