/*
 * Turns a span function of index and template into one of scope and index only, reading the
 * template from items by position, so items must still hold every index the grid asks for.
 */
package com.example.dymestyandroid.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.dymestyandroid.api.Template

internal class ItemsIndexedSpanLambda(
    private val span: LazyGridItemSpanScope.(Int, Template) -> GridItemSpan,
    private val items: List<Template>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        val item = items[index]
        return span(scope, index, item)
    }
}
