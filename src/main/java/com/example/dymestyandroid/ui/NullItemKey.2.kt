/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.dymestyandroid.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(t: Any?): Any? = null
}
