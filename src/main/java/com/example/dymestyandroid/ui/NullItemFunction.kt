/*
 * Returns null for any item, so every item shares one content type.
 */
package com.example.dymestyandroid.ui

// Default content type for list items: none.
internal object NullItemFunction : Function1<Any, Nothing?> {
    override fun invoke(item: Any) = null
}
