/*
 * Zero-argument callback; invoking it hands the captured hit to onHitClick.
 */
package com.example.dymestyandroid.ui.recorddetail

internal class SnippetClickHandlerOne(
    private val onHitClick: (RecordDetailSearchHit) -> Unit,
    private val hit: RecordDetailSearchHit,
) : () -> Unit {
    override fun invoke() {
        onHitClick(hit)
    }
}
