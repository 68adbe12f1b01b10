/*
 * Groups optional scan, feedback and timing details; each part defaults to null.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionCoverage(
    val scan: RecordingCorrectionScanCoverage? = null,
    val feedback: RecordingCorrectionFeedback? = null,
    val timing: RecordingCorrectionTiming? = null
)
