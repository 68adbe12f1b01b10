package com.example.dymestyandroid.ui

/**
 * Internal, so the detail screen and its list pieces can build and read these records.
 */
internal data class TimeDeductionRecord(
    val id: String,
    val time: String,
    val durationSeconds: Long,
    val recordName: String
)
