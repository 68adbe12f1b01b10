/*
 * Turns an index into key(items[index]); out-of-range indexes throw on the list lookup.
 */
package com.example.dymestyandroid.ui.recorddetail

class HitKeyLookupOne(
    private val key: (RecordDetailSearchHit) -> Any?,
    private val items: List<RecordDetailSearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
