/*
 * Maps a list index to keyFn of the item at that index; an index outside items throws.
 */
package com.example.dymestyandroid.ui

class DownloadItemKey(
    private val keyFn: (DownloadTaskInfo) -> Any,
    private val items: List<DownloadTaskInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        keyFn(items[index])
}
