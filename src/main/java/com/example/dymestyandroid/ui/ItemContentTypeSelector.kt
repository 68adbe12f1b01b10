/*
 * Turns a per-entity contentType function into the index-based form a lazy list expects by looking
 * up items at that index.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.data.recordings.RecordingEntity

/**
 * 按索引取出数据项，再交给 contentType 函数求出该项的 contentType。
 */
private class ItemContentTypeSelector(
    private val contentType: (RecordingEntity) -> Any?,
    private val items: List<RecordingEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
