/*
 * Adapts a per-item key function to key lookup by index.
 */
package com.example.dymestyandroid.ui

/**
 * 按下标取列表项的 key。
 */
class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
