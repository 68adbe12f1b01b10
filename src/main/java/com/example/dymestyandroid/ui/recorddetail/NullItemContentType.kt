/*
 * Function object that always returns null, whatever item it receives.
 */
package com.example.dymestyandroid.ui.recorddetail

object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
