/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.dymestyandroid.ui

object SessionItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
