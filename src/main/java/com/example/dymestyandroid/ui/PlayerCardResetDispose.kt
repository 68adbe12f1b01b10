/*
 * When it leaves composition, deletes the peak-normalization temp file through clearPeakNormTemp
 * and resets the cached play path and the auto-retry flag.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
private fun PlayerCardResetDispose() {
    var peakNormTempPath by remember { mutableStateOf<String?>(null) }
    var cachedPeakPlayPath by remember { mutableStateOf<String?>(null) }
    var errorAutoRetryUsed by remember { mutableStateOf(false) }
    // Keyed on Unit, so this cleanup runs once, when the composable is removed, and not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            clearPeakNormTemp(peakNormTempPath)
            cachedPeakPlayPath = null
            errorAutoRetryUsed = false
        }
    }
}
