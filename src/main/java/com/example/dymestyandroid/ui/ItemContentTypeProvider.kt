/*
 * Maps a list index to its item's content type through getType; an out-of-range index throws.
 */
package com.example.dymestyandroid.ui

internal class ItemContentTypeProvider(
    private val getType: (Any) -> Any?,
    private val data: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = getType(data[index])
}
