/*
 * Applies the mind map from a collected summary stream result.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.SummaryStreamCollectResult

internal suspend fun RecordDetailViewModel.applyStreamResult(result: SummaryStreamCollectResult) {
    applyMindMapFromStream(result)
}
