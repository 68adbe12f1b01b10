package com.example.dymestyandroid.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dymestyandroid.audio.PeakNormalizePlayback

/**
 * Hands prepare the app cache directory, which Android may clear.
 */
suspend fun loadPeakResult(sourcePath: String, context: Context): PeakNormalizePlayback.Result =
    PeakNormalizePlayback.prepare(sourcePath, context.cacheDir)

/** Deletes the peak-normalized temp file at [peakNormTempPath]; the path itself is kept. */
internal fun clearPeakNormTemp(peakNormTempPath: String?) {
    PeakNormalizePlayback.deleteTemp(peakNormTempPath)
}

/** Deletes the peak-normalized temp file held by [peakNormTempPath]; the state keeps its value. */
internal fun clearPeakNormTemp(peakNormTempPath: MutableState<String?>) {
    PeakNormalizePlayback.deleteTemp(peakNormTempPath.value)
}

/** Deletes the temp file and forgets both it and the source path it was made for. */
internal fun clearPeakNormTemp(peakNormTempPath: MutableState<String?>, peakNormSourcePath: MutableState<String?>) {
    PeakNormalizePlayback.deleteTemp(peakNormTempPath.value)
    peakNormTempPath.value = null
    peakNormSourcePath.value = null
}
