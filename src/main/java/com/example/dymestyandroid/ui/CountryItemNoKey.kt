/*
 * Key function that returns null for every country item, whatever it holds.
 */
package com.example.dymestyandroid.ui

/** Тип контента элемента списка по умолчанию: отсутствует. */
internal object CountryItemNoKey : (CountryItem) -> Nothing? {
    override fun invoke(item: CountryItem) = null
}
