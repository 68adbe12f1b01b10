/*
 * Key function that returns null for any item, whatever its type.
 */
package com.example.dymestyandroid.ui.aicorrect

internal object ReviewContentItemNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
