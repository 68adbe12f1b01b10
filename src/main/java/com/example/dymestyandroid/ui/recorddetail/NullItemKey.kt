/*
 * Function object that ignores its item and always returns null.
 */
package com.example.dymestyandroid.ui.recorddetail

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
