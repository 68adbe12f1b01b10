/*
 * Turns a search hit into a four-field selection, packs it into a pipe-separated string for a
 * navigation argument, and reverses both steps on the other side. Data goes hit → toSelection →
 * encode → route argument → decode → toSearchHit. The hit's inclusive IntRange travels as a start
 * plus an exclusive end, and a missing segment travels as -1.
 */
package com.example.dymestyandroid.navigation

import com.example.dymestyandroid.ui.recorddetail.RecordDetailSearchField
import com.example.dymestyandroid.ui.recorddetail.RecordDetailSearchHit

/** 与路由参数一致的字段码，避免魔法字符串散落在多处。 */
const val RECORD_DETAIL_SEARCH_FIELD_CONTENT = "content"
const val RECORD_DETAIL_SEARCH_FIELD_SUMMARY = "summary"

/**
 * Navigation 参数键：`String`，四段编码见 [encodeRecordDetailSearchSelection]。
 */
const val RECORD_DETAIL_SEARCH_SELECTION = "record_detail_search_selection"

/** `recordDetail/{recordId}/search` 完整路由 */
fun recordDetailSearchRoute(recordId: Long): String = "recordDetail/$recordId/search"

/** 命中区间在字段内的坐标 → 跨页导航用可序列化选择器 */
fun RecordDetailSearchHit.toSelection(): RecordDetailSearchSelection {
    val field =
        when (this.field) {
            RecordDetailSearchField.Content -> RECORD_DETAIL_SEARCH_FIELD_CONTENT
            RecordDetailSearchField.Summary -> RECORD_DETAIL_SEARCH_FIELD_SUMMARY
        }
    return RecordDetailSearchSelection(
        field = field,
        segmentIndex = this.segmentIndex ?: -1,
        rangeStart = this.rangeInField.first,
        rangeEndExclusive = this.rangeInField.last + 1,
    )
}

/** 从导航选中项还原可滚动/高亮的命中；字段未知或无有效区间则 null */
fun RecordDetailSearchSelection.toSearchHit(): RecordDetailSearchHit? {
    val f =
        when (this.field) {
            RECORD_DETAIL_SEARCH_FIELD_CONTENT -> RecordDetailSearchField.Content
            RECORD_DETAIL_SEARCH_FIELD_SUMMARY -> RecordDetailSearchField.Summary
            else -> return null
        }
    // Empty or reversed ranges are rejected, so a restored hit always covers at least one
    // character.
    if (rangeEndExclusive <= rangeStart) return null
    // Only field, segment and range survive the round trip; the snippet and its highlight are
    // not encoded.
    return RecordDetailSearchHit(
        field = f,
        segmentIndex = segmentIndex.takeIf { it >= 0 },
        rangeInField = rangeStart until rangeEndExclusive,
        snippet = "",
        snippetHighlightRange = IntRange.EMPTY,
    )
}

/** `content|0|3|5` */
fun encodeRecordDetailSearchSelection(selection: RecordDetailSearchSelection): String =
    "${selection.field}|${selection.segmentIndex}|${selection.rangeStart}|${selection.rangeEndExclusive}"

/**
 * A null, blank or malformed string yields null, but an unknown field code still decodes here and
 * is only rejected later by toSearchHit.
 */
fun decodeRecordDetailSearchSelection(raw: String?): RecordDetailSearchSelection? {
    if (raw.isNullOrBlank()) return null
    val parts = raw.split('|')
    // A field code that itself contains '|' splits into more than four parts and so fails to
    // decode.
    if (parts.size != 4) return null
    // Any part that is not an integer returns null from the whole function through the elvis
    // return.
    return RecordDetailSearchSelection(
        field = parts[0],
        segmentIndex = parts[1].toIntOrNull() ?: return null,
        rangeStart = parts[2].toIntOrNull() ?: return null,
        rangeEndExclusive = parts[3].toIntOrNull() ?: return null,
    )
}
