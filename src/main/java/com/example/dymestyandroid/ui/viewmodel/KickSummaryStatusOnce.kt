package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.SummaryStatusOnce
import com.example.dymestyandroid.ui.fetchSummaryStatusOnce

/**
 * 按 [operationId] 拉取一次摘要状态快照。
 */
internal suspend fun RecordDetailViewModel.kickSummaryStatusOnce(operationId: String): SummaryStatusOnce =
    fetchSummaryStatusOnce(api, operationId)
