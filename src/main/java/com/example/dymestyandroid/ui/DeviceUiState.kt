package com.example.dymestyandroid.ui

/**
 * File-private; data-class equality compares all six fields, so any changed field is unequal.
 */
private data class DeviceUiState(
    val connected: Boolean,
    val version: String,
    val bl: Int,
    val br: Int,
    val pl: Boolean,
    val pr: Boolean
)
