/*
 * Builds a waveform for an audio file by asking OfflineWaveformExtractor for exactly 60 values.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.audio.OfflineWaveformExtractor
import java.io.File

suspend fun loadWaveform(file: File): FloatArray =
    OfflineWaveformExtractor.extractIosAlignedBars(file, 60)
