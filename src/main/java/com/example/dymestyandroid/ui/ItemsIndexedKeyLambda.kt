/*
 * Wraps an (index, template) key function as an index-only lambda that reads the template from
 * items.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.Template

internal class ItemsIndexedKeyLambda(
    private val key: (Int, Template) -> Any,
    private val items: List<Template>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
