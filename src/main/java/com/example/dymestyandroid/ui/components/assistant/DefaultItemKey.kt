/*
 * A key function that gives null as the key for every item.
 */
package com.example.dymestyandroid.ui.components.assistant

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
