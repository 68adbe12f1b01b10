package com.example.dymestyandroid.ui

/** тип содержимого элемента не задаётся */
internal class ItemTypeFunction(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The read keeps the same bounds check as the key lookup; every item gets a null type.
        items[index]
        return null
    }
}
