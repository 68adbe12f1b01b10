package com.example.dymestyandroid.api

/**
 * Outcome of polling the recording topic directory.
 */
data class TopicDirectoryPollResult(
    val data: RecordingTopicDirectoryData? = null,
    val timedOut: Boolean = false,
    val cancelled: Boolean = false,
)
