/*
 * Hands a collected summary stream result to the mind-map update; no other part of the result is
 * applied here.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.SummaryStreamCollectResult

suspend fun RecordDetailViewModel.applyStreamedSummary(result: SummaryStreamCollectResult){
    applyMindMapFromStream(result)

}
