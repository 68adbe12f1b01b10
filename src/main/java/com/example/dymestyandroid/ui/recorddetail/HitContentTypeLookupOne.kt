/*
 * Returns contentType of the hit at the given index; the index must be inside items.
 */
package com.example.dymestyandroid.ui.recorddetail

class HitContentTypeLookupOne(
    private val contentType: (RecordDetailSearchHit) -> Any?,
    private val items: List<RecordDetailSearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
