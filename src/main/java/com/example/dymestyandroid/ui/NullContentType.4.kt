/*
 * Content-type lambda that ignores its argument and always returns null.
 */
package com.example.dymestyandroid.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
