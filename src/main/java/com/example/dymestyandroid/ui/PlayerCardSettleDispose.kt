/*
 * Holds peak-normalization and prepare state keyed to sourcePath, and tears it all down when the
 * path changes or the composable leaves. Because remember and DisposableEffect share the same key,
 * the state and its cleanup are recreated together.
 */
package com.example.dymestyandroid.ui

import android.media.audiofx.LoudnessEnhancer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CompletableDeferred

@Composable
private fun PlayerCardSettleDispose(sourcePath: String) {
    var prepareSettle by remember(sourcePath) { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    var peakNormTempPath by remember(sourcePath) { mutableStateOf<String?>(null) }
    var cachedPeakPlayPath by remember(sourcePath) { mutableStateOf<String?>(null) }
    val fallbackLoudnessEnhancer = remember(sourcePath) { mutableStateOf<LoudnessEnhancer?>(null) }
    DisposableEffect(sourcePath) {
        onDispose {
            fallbackLoudnessEnhancer.value?.release()
            fallbackLoudnessEnhancer.value = null
            clearPeakNormTemp(peakNormTempPath)
            peakNormTempPath = null
            cachedPeakPlayPath = null
            // A pending prepare waiter is completed with false, so anything awaiting it resumes
            // instead of hanging; one that has already completed is left alone.
            prepareSettle?.takeIf { !it.isCompleted }?.complete(false)
        }
    }
}
