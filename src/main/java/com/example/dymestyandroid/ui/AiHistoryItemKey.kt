/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.example.dymestyandroid.ui

import kotlin.jvm.internal.Lambda

class AiHistoryItemKey(
    private val key: ((Any?) -> Any),
    private val items: List<*>,
) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
