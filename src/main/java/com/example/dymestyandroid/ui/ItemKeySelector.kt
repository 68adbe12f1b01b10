/*
 * Turns a per-entity key function into an index-based key lookup over the same items list; an
 * out-of-range index throws.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.RecordingEntity

/**
 * 按索引取出数据项，再交给 key 函数求出该项的 key。
 */
private class ItemKeySelector(
    private val key: (RecordingEntity) -> Any,
    private val items: List<RecordingEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
