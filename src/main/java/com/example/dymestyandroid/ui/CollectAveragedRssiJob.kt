package com.example.dymestyandroid.ui

/**
 * Collects averaged RSSI values and returns the computed average.
 */
internal suspend fun collectAveragedRssiJob(): Int? {
    // Thin wrapper so the collection can be started with async.
    return collectAveragedRssi()
}
