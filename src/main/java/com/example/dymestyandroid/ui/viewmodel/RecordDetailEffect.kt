/*
 * One-shot effects for the record detail screen, as a sealed hierarchy so a consumer can match
 * every case exhaustively; cases carry message ids, literal text, tab choices or millisecond
 * values.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.TabIndex

/** 记录详情页一次性 UI 效果 */
sealed class RecordDetailEffect {
    data class ShowToast(val messageRes: Int) : RecordDetailEffect()
    data class ShowToastText(val message: String) : RecordDetailEffect()
    data class ShowCenterToast(val messageRes: Int) : RecordDetailEffect()

    /** 弱网弹窗 */
    data object ShowWeakNetworkAlert : RecordDetailEffect()

    /** 在允许时尝试切换内容 Tab */
    data class SetContentTabIfAllowed(val source: String) : RecordDetailEffect()

    /** 历史记录内搜索命中后切 Tab / seek */
    data class SearchHitApply(val selectTab: TabIndex?, val seekMs: Int?) : RecordDetailEffect()

    /** 时长加载完成 */
    data class DurationLoaded(val durationMs: Int) : RecordDetailEffect()

    /**
     * Tier defaults to null, so callers may omit it.
     */
    data class NavigateToMembership(val tier: String? = null) : RecordDetailEffect()
}
