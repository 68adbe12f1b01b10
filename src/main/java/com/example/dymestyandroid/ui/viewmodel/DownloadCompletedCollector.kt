/*
 * Handles download-completed events only for translation audio whose id matches the record open in
 * detail. It looks up the cached file off the main thread, then swaps the presigned URL in UI
 * state for that local path.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.storage.TranslationHistoryAudioCache
import com.example.dymestyandroid.ui.DownloadCompletedEvent
import com.example.dymestyandroid.ui.DownloadContentKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/** 当前 detail 对应的翻译音频下载完成后，把本地文件路径写回界面状态。 */
class DownloadCompletedCollector(private val viewModel: RecordHistoryViewModel) :
    FlowCollector<DownloadCompletedEvent> {
    override suspend fun emit(event: DownloadCompletedEvent) {
        if (event.kind != DownloadContentKind.Translation) return
        val hid = event.id
        val cur = viewModel._uiState.value.detail
        // No detail loaded also returns here, because a null id never equals the event's Long id.
        if (cur?.id != hid) return
        // The disk check runs on the IO dispatcher, and a null result means no file exists, so UI
        // state is left untouched.
        val path = withContext(Dispatchers.IO) {
            TranslationHistoryAudioCache.absolutePathIfExists(viewModel.getAppCtx(), hid)
        }
        if (path == null) return
        Timber.tag("HistoryAudio").d("downloadCompletedEvent historyId=$hid path=$path")
        viewModel._uiState.value =
            viewModel._uiState.value.copy(
                cachedHistoryAudioPath = path,
                presignedAudioUrl = null,
            )
    }
}
