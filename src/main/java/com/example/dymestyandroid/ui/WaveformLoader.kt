/*
 * Suspends while extractWaveformWithRetries reads the waveform at path, returning possibly null
 * samples.
 */
package com.example.dymestyandroid.ui

private suspend fun loadWaveform(path: String): FloatArray? = extractWaveformWithRetries(path)
