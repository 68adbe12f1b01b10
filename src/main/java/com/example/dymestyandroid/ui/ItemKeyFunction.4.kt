/*
 * Adapts a per-item key function to index-based lookup over a list.
 */
package com.example.dymestyandroid.ui

/** (index) -> key(items[index]) for key lookup. */
class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
