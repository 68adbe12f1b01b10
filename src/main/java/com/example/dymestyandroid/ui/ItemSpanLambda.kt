/*
 * Wraps a span function that needs the template, so the grid can call it with only a scope and an
 * index.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.example.dymestyandroid.api.Template

/**
 * 模板网格 [androidx.compose.foundation.lazy.grid.itemsIndexed] 的 span 回调：按下标取出模板后交给 [span]。
 */
internal class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Int, Template) -> GridItemSpan,
    private val items: List<Template>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index picks the template from items, and the scope passes through unchanged, so span can
     * read maxLineSpan from it.
     */
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan =
        span(p1, p2, items[p2])
}
