/*
 * Saves the streamed summary mind map result for this view model's record, using its repository
 * and record id.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.SummaryStreamCollectResult
import com.example.dymestyandroid.ui.persistSummaryMindMapFromStream

internal suspend fun RecordDetailViewModel.applyMindMapStreamWork(result: SummaryStreamCollectResult) {
    persistSummaryMindMapFromStream(repository, recordId, result)
}
