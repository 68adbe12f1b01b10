/*
 * Records, through the app context, that a summary was requested for a pinned history entry.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.TranslationHistorySummaryRequestPrefs

/**
 * 记录已针对某条置顶记录请求过摘要。
 *
 * @param pinnedHistoryId 置顶条目的历史 ID。
 */
internal suspend fun markPinnedSummaryRequested(
    model: RecordHistoryViewModel,
    pinnedHistoryId: Long
) {
    // Keyed by the pinned history ID.
    TranslationHistorySummaryRequestPrefs.markRequested(model.getAppCtx(), pinnedHistoryId)
}
