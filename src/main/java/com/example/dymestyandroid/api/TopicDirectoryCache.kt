/*
 * Holds a directory status with its chapters; isDone compares the normalized status with "done".
 */
package com.example.dymestyandroid.api

/**
 * 主题目录缓存的内存表示：状态与章节列表。
 */
data class TopicDirectoryCache(
    val status: String?,
    val chapters: List<RecordingTopicDirectoryChapter> = emptyList(),
) {
    fun isDone(): Boolean = RecordingTopicDirectoryStatus.normalize(status) == "done"
}
