/*
 * Function object that returns null for any argument, usable as a content-type lookup.
 */
package com.example.dymestyandroid.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
