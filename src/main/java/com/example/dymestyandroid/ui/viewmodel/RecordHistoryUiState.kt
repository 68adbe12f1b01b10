package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.TranslationHistoryDetailDto

/** 历史记录 UI 状态 */
data class RecordHistoryUiState(
    val loading: Boolean = false,
    val detail: TranslationHistoryDetailDto? = null,
    val error: String? = null,
    /** 最近一次摘要业务状态码 */
    val lastSummaryBusinessCode: Int? = null,
    val presignedAudioUrl: String? = null,
    val presignedAudioNonce: Int = 0,
    val cachedHistoryAudioPath: String? = null,
    val isPresigningAudioDownload: Boolean = false,
    val summaryStreaming: Boolean = false,
    val summaryPolling: Boolean = false,
    /** 正在等待摘要详情 */
    val awaitingSummaryDetail: Boolean = false,
)
