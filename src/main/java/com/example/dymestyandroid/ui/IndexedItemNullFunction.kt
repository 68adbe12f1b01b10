/*
 * Builds an index lookup that always yields null, though reading the item still enforces bounds.
 */
package com.example.dymestyandroid.ui

private fun IndexedItemNullFunction(items: List<Any?>): (Int) -> Any? = { idx ->
    items[idx]
    null
}
