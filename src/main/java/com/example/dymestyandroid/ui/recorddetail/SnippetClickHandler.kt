/*
 * Zero-argument callback that passes its stored hit to onHitClick when invoked.
 */
package com.example.dymestyandroid.ui.recorddetail

internal class SnippetClickHandler(
    private val onHitClick: (RecordDetailSearchHit) -> Unit,
    private val hit: RecordDetailSearchHit,
) : () -> Unit {
    override fun invoke() {
        onHitClick(hit)
    }
}
