package com.example.dymestyandroid.navigation

/**
 * 路由回传：命中在 `content` / `summary` 某一侧上的坐标。
 * [field] 为 [RECORD_DETAIL_SEARCH_FIELD_CONTENT] 或 [RECORD_DETAIL_SEARCH_FIELD_SUMMARY]；
 * [segmentIndex] 为 -1 表示无分段。
 */
data class RecordDetailSearchSelection(
    val field: String,
    val segmentIndex: Int,
    val rangeStart: Int,
    val rangeEndExclusive: Int,
)
