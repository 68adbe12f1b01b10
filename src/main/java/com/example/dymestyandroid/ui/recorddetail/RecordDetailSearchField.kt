/*
 * Area of a record detail page that holds an in-page search hit.
 */
package com.example.dymestyandroid.ui.recorddetail

/** 记录详情页内搜索结果所属区域 */
enum class RecordDetailSearchField {
    Content,
    Summary,
}
