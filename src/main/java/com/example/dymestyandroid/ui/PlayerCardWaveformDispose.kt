/*
 * Cancels the waveform loading job when sourcePath changes or the composable leaves, so a load for
 * the old path does not keep running.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import kotlinx.coroutines.Job

@Composable
private fun PlayerCardWaveformDispose(sourcePath: String) {
    var waveformLoadJob by remember(sourcePath) { mutableStateOf<Job?>(null) }
    DisposableEffect(sourcePath) {
        onDispose { waveformLoadJob?.cancel() }
    }
}
