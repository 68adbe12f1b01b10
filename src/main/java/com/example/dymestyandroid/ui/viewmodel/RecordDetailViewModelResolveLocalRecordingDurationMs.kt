/*
 * Resolves a recording's duration in milliseconds, returning the first positive value from the
 * stored entity, then the audio file, then the transcript segments.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.durationMsFromTranscribeSegments
import com.example.dymestyandroid.ui.readRecordingFileDurationMs

/**
 * 解析录音时长（毫秒），顺序：
 * 1. 库表 [RecordingEntity.durationMs] 已有 >0 → 原样返回；
 * 2. 否则从 [RecordDetailUiState.filePath] / [RecordingEntity.filePath] 读文件时长；
 * 3. 再由 [RecordDetailUiState.transcribeSegments] / [RecordingEntity.transcribeSegments] 推算；
 * 都拿不到时返回库表原值。
 */
internal suspend fun RecordDetailViewModel.loadLocalRecordingDurationMs(): Long? {
    val entity = repository.getById(recordId)
    val fromEntityField = entity?.durationMs?.takeIf { it > 0 }
    if (fromEntityField != null) {
        return fromEntityField
    }
    // The UI state's path wins, and the entity path is used only when the state path is null or
    // blank after trimming.
    val path = _uiState.value.filePath?.trim().orEmpty().ifBlank {
        entity?.filePath?.trim().orEmpty()
    }
    if (path.isNotBlank()) {
        val fromFile = readRecordingFileDurationMs(path)
        if (fromFile > 0L) {
            return fromFile
        }
    }
    val segs = _uiState.value.transcribeSegments.ifEmpty { entity?.transcribeSegments.orEmpty() }
    durationMsFromTranscribeSegments(segs)?.takeIf { it > 0L }?.let { return it }
    // Reached only when no source gives a positive value, so the stored value is returned
    // unchanged, which may be null, zero or negative.
    return entity?.durationMs
}
