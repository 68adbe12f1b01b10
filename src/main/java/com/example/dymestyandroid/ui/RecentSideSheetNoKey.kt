/*
 * A function object that ignores its argument and always returns null.
 */
package com.example.dymestyandroid.ui

object RecentSideSheetNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
