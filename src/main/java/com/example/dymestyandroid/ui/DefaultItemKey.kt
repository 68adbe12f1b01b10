/*
 * Maps every input item, including null, to a null key.
 */
package com.example.dymestyandroid.ui

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
