package com.example.dymestyandroid.ui

/**
 * File-private, so only this file can build or read these records.
 */
private data class TimeDeductionRecord(
    val id: String,
    val time: String,
    val durationSeconds: Long,
    val recordName: String
)
