/*
 * Turns a per-item content-type selector into an index-based lookup over a list.
 */
package com.example.dymestyandroid.ui

private fun ItemContentTypeFunction(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { idx ->
    contentType(items[idx])
}
