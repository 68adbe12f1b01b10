/*
 * Applies a collected server summary stream result by passing it to the mind map update.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.SummaryStreamCollectResult

private suspend fun RecordDetailViewModel.applyServerSummaryResult(result: SummaryStreamCollectResult) {
    applyMindMapFromStream(result)
}
