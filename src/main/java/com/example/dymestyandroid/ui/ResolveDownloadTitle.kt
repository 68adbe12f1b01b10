/*
 * Writes one task's display title into the map, preferring the stored recording's title or file
 * name over the task's own title.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.RecordingRepository

// 根据任务和本地数据解析下载列表标题。
internal suspend fun resolveDownloadTitle(
    repository: RecordingRepository,
    task: DownloadTaskInfo,
    map: MutableMap<Long, String>
) {
    // 优先使用本地标题
    val local = repository.getById(task.recordingId)
    // A non-null but blank title skips fileName and becomes null here.
    val localTitle = (local?.title ?: local?.fileName)?.takeIf { it.isNotBlank() }
    if (localTitle != null) {
        map[task.recordingId] = localTitle
        return
    }
    // 其次使用任务携带的标题
    val fromWorker = task.displayTitle?.takeIf { it.isNotBlank() }
    // With no usable title, recording id 42 maps to "#42".
    map[task.recordingId] = fromWorker ?: "#${task.recordingId}"
}
