/*
 * Persists the triggered mark for opId through RecordingSummaryTriggerPrefs using appContext.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.RecordingSummaryTriggerPrefs

/**
 * 记录 [opId] 的摘要已触发。
 */
internal suspend fun RecordDetailViewModel.markSummaryTriggered(opId: String) {
    RecordingSummaryTriggerPrefs.markTriggered(appContext, opId)
}
