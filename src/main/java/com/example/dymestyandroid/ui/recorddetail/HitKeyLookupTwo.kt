/*
 * Returns key applied to the hit at index; index must lie within items.
 */
package com.example.dymestyandroid.ui.recorddetail

class HitKeyLookupTwo(
    private val key: (RecordDetailSearchHit) -> Any?,
    private val items: List<RecordDetailSearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
