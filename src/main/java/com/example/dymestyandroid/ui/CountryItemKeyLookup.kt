/*
 * Maps a list index to the key of the item at that index; an out-of-range index throws.
 */
package com.example.dymestyandroid.ui

internal class CountryItemKeyLookup(
    private val key: (CountryItem) -> Any,
    private val items: List<CountryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return items[index].let(key)
    }
}
