/*
 * A key function that ignores its item and always returns null.
 */
package com.example.dymestyandroid.ui.components.assistant

private object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
