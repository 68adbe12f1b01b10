/*
 * Maps a list index to key(items[index]); an index outside items throws.
 */
package com.example.dymestyandroid.ui.recorddetail

class HitKeyLookup(
    private val key: (RecordDetailSearchHit) -> Any?,
    private val items: List<RecordDetailSearchHit>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
