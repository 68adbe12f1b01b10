/*
 * A function that ignores its argument and always returns null.
 */
package com.example.dymestyandroid.ui

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
