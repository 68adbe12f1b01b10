/*
 * Applies contentType to items[index]; an out-of-range index makes the list lookup throw.
 */
package com.example.dymestyandroid.ui.recorddetail

class HitContentTypeLookupTwo(
    private val contentType: (RecordDetailSearchHit) -> Any?,
    private val items: List<RecordDetailSearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
