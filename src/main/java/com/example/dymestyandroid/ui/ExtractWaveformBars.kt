/*
 * Extracts 60 waveform bar values from an audio file using OfflineWaveformExtractor.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.audio.OfflineWaveformExtractor
import java.io.File

internal suspend fun extractWaveformBars(file: File): FloatArray =
    OfflineWaveformExtractor.extractIosAlignedBars(file, 60)
