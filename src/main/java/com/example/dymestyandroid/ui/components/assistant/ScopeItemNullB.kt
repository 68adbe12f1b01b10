package com.example.dymestyandroid.ui.components.assistant

/**
 * Default content type function: every item has no content type.
 */
object ScopeItemNullB : (Any?) -> Nothing? {
    /**
     * The Nothing? return type makes null the only possible result, whatever item is passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
