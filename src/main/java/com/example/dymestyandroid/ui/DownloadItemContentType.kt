/*
 * Maps a list index to the content type that typeFn gives for that item, which may be null.
 */
package com.example.dymestyandroid.ui

class DownloadItemContentType(
    private val typeFn: (DownloadTaskInfo) -> Any?,
    private val items: List<DownloadTaskInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        typeFn(items[index])
}
