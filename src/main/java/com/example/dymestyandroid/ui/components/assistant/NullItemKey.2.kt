/*
 * A function that ignores its argument and always returns null.
 */
package com.example.dymestyandroid.ui.components.assistant

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
