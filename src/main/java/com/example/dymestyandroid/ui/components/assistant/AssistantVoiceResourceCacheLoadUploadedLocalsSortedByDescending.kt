package com.example.dymestyandroid.ui.components.assistant

import com.example.dymestyandroid.data.recordings.RecordingEntity

/** Newest recordings first. */
fun sortRecordingsNewestFirst(recordings: Iterable<RecordingEntity>): List<RecordingEntity> =
    recordings.sortedByDescending { it.createdAt }
