/*
 * Adapts a per-item content-type function into an index-based lookup over the given country list.
 */
package com.example.dymestyandroid.ui

internal class CountryPickerItemsContentType(
    private val contentType: (CountryItem) -> Any?,
    private val items: List<CountryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
