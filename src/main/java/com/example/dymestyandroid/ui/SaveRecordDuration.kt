/*
 * Writes the current value of a Compose duration state into one recording row, widening it from
 * Int to Long for the repository.
 */
package com.example.dymestyandroid.ui

import androidx.compose.runtime.MutableState

import com.example.dymestyandroid.data.recordings.RecordingRepository

/**
 * 将测得的音频时长写入本地 [recordId] 行 durationMs。
 */
suspend fun saveRecordDuration(
    recordingRepository: RecordingRepository,
    recordId: Long,
    durationMs: MutableState<Int>
) {
    recordingRepository.saveDurationMs(recordId, durationMs.value.toLong())
}
