/*
 * Holds nullable counts of total, completed and stopped scan blocks.
 */
package com.example.dymestyandroid.api

data class RecordingCorrectionScanCoverage(
    val totalBlocks: Int? = null,
    val completedBlocks: Int? = null,
    val stoppedBlocks: Int? = null
)
