/*
 * Maps a list index to its item's key by applying getKey to the data at that index.
 */
package com.example.dymestyandroid.ui

internal class ItemKeyProvider(
    private val getKey: (Any) -> Any,
    private val data: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = getKey(data[index])
}
