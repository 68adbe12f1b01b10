/*
 * Saves an edit locally in two separate runCatching steps, so a failed text write still lets the
 * segments save.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.Segment

/** 内部：保存编辑后的文本；分段非空时一并保存转写分段。失败均被忽略。 */
internal suspend fun RecordDetailViewModel.persistTextEdit(segments: List<Segment>, text: String) {
    runCatching { repository.updateText(recordId, text) }
    if (segments.isEmpty()) return
    runCatching { repository.saveTranscribeSegments(recordId, segments) }
}
