/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.example.dymestyandroid.ui

object DownloadItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null         // ← 返回 Any?
}
