/*
 * Extension that hands a collected stream summary result to the view model's mind-map application
 * step.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.SummaryStreamCollectResult

/** 统一调 applyMindMapFromStream 应用流式结果中的思维导图。 */
suspend fun RecordDetailViewModel.applyStreamResultMindMap(result: SummaryStreamCollectResult) {
    applyMindMapFromStream(result)
}
