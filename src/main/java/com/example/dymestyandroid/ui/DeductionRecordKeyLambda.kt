/*
 * Maps a list index to the key computed from the item at that index.
 */
package com.example.dymestyandroid.ui

private class DeductionRecordKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
