/*
 * Function object that ignores its argument and always returns null.
 */
package com.example.dymestyandroid.ui.aicorrect

private object ReviewContentNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
