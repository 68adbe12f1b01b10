package com.example.dymestyandroid.api

/** 话题目录章节。 */
data class RecordingTopicDirectoryChapter(
    val start: Double = 0.0,
    val title: String = "",
)
