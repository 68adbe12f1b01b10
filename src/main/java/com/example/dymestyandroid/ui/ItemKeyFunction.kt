/*
 * Turns a per-item key selector into an index-based lookup over a list.
 */
package com.example.dymestyandroid.ui

private fun ItemKeyFunction(
    key: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { idx ->
    key(items[idx])
}
