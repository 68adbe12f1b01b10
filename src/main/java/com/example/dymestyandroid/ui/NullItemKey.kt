/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.dymestyandroid.ui

private object NullItemKey : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
