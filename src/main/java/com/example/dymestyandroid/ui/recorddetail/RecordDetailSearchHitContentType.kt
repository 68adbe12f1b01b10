/*
 * Content-type function returning null for every row, so rows share one type.
 */
package com.example.dymestyandroid.ui.recorddetail

/** 命中清單列型：一律回傳 null。 */
object RecordDetailSearchHitContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
