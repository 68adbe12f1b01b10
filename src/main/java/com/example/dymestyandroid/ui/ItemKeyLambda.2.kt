/*
 * Adapts a key function that takes the index and the template to the grid's key callback, which
 * only passes the index.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.Template

/**
 * 模板网格 [androidx.compose.foundation.lazy.grid.itemsIndexed] 的 key 回调：按下标取出模板后交给 [key]。
 */
internal class ItemKeyLambda(
    private val key: (Int, Template) -> Any,
    private val items: List<Template>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key.invoke(p1, items[p1])
}
