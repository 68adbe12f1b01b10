/*
 * A content-type function that ignores its item and always returns null.
 */
package com.example.dymestyandroid.ui.aicorrect

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
