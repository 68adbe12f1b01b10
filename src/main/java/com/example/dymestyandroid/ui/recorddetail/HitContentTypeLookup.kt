/*
 * Maps a list index to contentType(items[index]); indexes outside items throw on lookup.
 */
package com.example.dymestyandroid.ui.recorddetail

class HitContentTypeLookup(
    private val contentType: (RecordDetailSearchHit) -> Any?,
    private val items: List<RecordDetailSearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
