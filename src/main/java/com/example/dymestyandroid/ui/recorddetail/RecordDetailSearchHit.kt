package com.example.dymestyandroid.ui.recorddetail

/** 记录详情页内搜索结果 */
data class RecordDetailSearchHit(
    val field: RecordDetailSearchField,
    val segmentIndex: Int?,
    /** 字段内命中区间 */
    val rangeInField: IntRange,
    val snippet: String,
    val snippetHighlightRange: IntRange,
)
