/*
 * Holds one pickable entry, keyed by a type string, an id and a title, plus an optional operation
 * id, duration in milliseconds, recording and translation, each defaulting to null.
 */
package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.api.TranslationHistoryItemDto
import com.example.dymestyandroid.data.recordings.RecordingEntity

data class VoiceResourcePickItem(
    val type: String,
    val id: Long,
    val title: String,
    val operationId: String? = null,
    val durationMs: Long? = null,
    val recording: RecordingEntity? = null,
    val translation: TranslationHistoryItemDto? = null,
)
