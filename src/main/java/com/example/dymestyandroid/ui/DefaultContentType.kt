/*
 * A content-type function that returns null for every item, so no item gets its own type.
 */
package com.example.dymestyandroid.ui

internal object DefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
