/*
 * Saves an edited transcript: the text first, then the segments. Each step runs in its own
 * runCatching, so a failure in one does not stop the other; a failure is then thrown to the
 * caller.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.Segment

/** 提交编辑：先更新逐字稿文本，再保存同步后的 segments。 */
suspend fun RecordDetailViewModel.submitEditContentPipeline(
    syncedSegments: List<Segment>,
    updatedText: String
) {
    val textSave = runCatching {
        repository.updateText(recordId, updatedText)
    }
    // An empty segment list skips the save and leaves the stored segments unchanged.
    if (syncedSegments.isEmpty()) return textSave.getOrThrow()
    runCatching {
        repository.saveTranscribeSegments(recordId, syncedSegments)
    }.getOrThrow()
    textSave.getOrThrow()
}
