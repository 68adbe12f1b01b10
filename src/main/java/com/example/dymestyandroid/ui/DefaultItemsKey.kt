/*
 * A key function that returns null for every item.
 */
package com.example.dymestyandroid.ui

object DefaultItemsKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
