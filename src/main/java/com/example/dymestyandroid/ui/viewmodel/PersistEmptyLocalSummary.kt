/*
 * Clears the summary, then the mind map; only a mind-map failure reaches the returned Result.
 */
package com.example.dymestyandroid.ui.viewmodel

/**
 * 清空本地摘要与导图；保存空摘要的失败被忽略，返回清空导图的结果（失败不抛错）。
 */
internal suspend fun RecordDetailViewModel.persistEmptyLocalSummaryWork(): Result<Unit> = runCatching {
    runCatching { repository.saveSummary(recordId, "") }
    runCatching { repository.clearSummaryMindMap(recordId) }.getOrThrow()
}
