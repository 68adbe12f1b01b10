package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.audio.PeakNormalizePlayback

/**
 * Hands prepare the app cache directory, which Android may clear.
 */
suspend fun loadPeakResult(sourcePath: String, context: Context): PeakNormalizePlayback.Result =
    PeakNormalizePlayback.prepare(sourcePath, context.cacheDir)
