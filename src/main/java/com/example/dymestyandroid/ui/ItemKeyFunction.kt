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

/*
 * Adapts a per-item key function to index-based lookup over a list.
 */
/** (index) -> key(items[index]) for key lookup. */
class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
