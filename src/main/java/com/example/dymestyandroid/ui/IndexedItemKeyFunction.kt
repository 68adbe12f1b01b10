/*
 * Turns an index-and-item key selector into an index-based lookup over a list.
 */
package com.example.dymestyandroid.ui

private fun IndexedItemKeyFunction(
    key: (Int, Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { idx ->
    key(idx, items[idx])
}
