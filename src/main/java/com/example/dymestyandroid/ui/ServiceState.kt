/*
 * Recording state snapshot; the pause fields default to not paused with zero accumulated time.
 */
package com.example.dymestyandroid.ui

internal data class ServiceState(
    val isRecording: Boolean,
    val startedAt: Long?,
    val isPaused: Boolean = false,
    val accumulatedMs: Long = 0L,
    val segmentT0Er: Long = 0L,
)
