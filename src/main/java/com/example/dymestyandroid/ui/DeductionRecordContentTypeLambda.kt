/*
 * Maps a list index to the content type of the item stored at that index.
 */
package com.example.dymestyandroid.ui

private class DeductionRecordContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
