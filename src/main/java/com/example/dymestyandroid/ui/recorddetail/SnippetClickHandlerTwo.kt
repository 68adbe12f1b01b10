/*
 * Zero-argument callback that forwards its held hit to onHitClick on each call.
 */
package com.example.dymestyandroid.ui.recorddetail

internal class SnippetClickHandlerTwo(
    private val onHitClick: (RecordDetailSearchHit) -> Unit,
    private val hit: RecordDetailSearchHit,
) : () -> Unit {
    override fun invoke() {
        onHitClick(hit)
    }
}
