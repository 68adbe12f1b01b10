/*
 * Maps every item to null, so all items share one content type.
 */
package com.example.dymestyandroid.ui.components.assistant

internal object ScopeItemNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
