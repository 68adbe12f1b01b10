/*
 * Loads one translation history record's detail into the view model's UI state in three steps:
 * reset state, fetch the merged detail, then write back either the result or an error message. A
 * visible load resets more state than a silent one does. A silent reload during an active summary
 * stream neither cancels the stream nor replaces detail, so streamed text survives. Each
 * successful result is also pushed into the list cache.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.httpErrorDetailForDiagnostics
import com.example.dymestyandroid.storage.TranslationHistoryAudioCache
import kotlin.coroutines.cancellation.CancellationException
import timber.log.Timber

class LoadDetailAction(
    private val showLoading: Boolean,
    private val historyId: Long,
    private val viewModel: RecordHistoryViewModel,
) {
    suspend operator fun invoke() {
        // A silent refresh only clears errors and the refresh flag, keeping the current detail and
        // loading flags as they are.
        val silent = !showLoading
        viewModel.run {
        Timber.tag("RecordHistorySummaryDbg").d(
            "loadDetail START historyId=$historyId showLoading=$showLoading streaming=${_uiState.value.summaryStreaming} " +
                "detailId=${_uiState.value.detail?.id}",
        )
        // The stream is cancelled for any visible load or when nothing is streaming; for example,
        // showLoading=false with summaryStreaming=true skips the cancel.
        if (showLoading || !_uiState.value.summaryStreaming) {
            summaryStreamController.cancel()
        }
        _uiState.value =
            if (silent) {
                _uiState.value.copy(error = null, errorHttpStatusCode = null, isRefreshing = false)
            } else {
                val current = _uiState.value
                val currentDetail = current.detail
                // 切换到另一条记录时清空旧 detail
                val switchingOther = currentDetail != null && currentDetail.id != historyId
                val anchorAudio =
                    TranslationHistoryAudioCache.absolutePathIfExists(appCtx, historyId)
                // A cached path is restored only when staying on the same record or when no detail
                // is loaded. Switching to another record yields null even if a file exists for the
                // new id.
                val restoredPath =
                    if (switchingOther) {
                        Timber.tag("HistoryAudio").d(
                            "loadDetail audioPath=null switchingOther fromDetail=${current.detail?.id} loadHistoryId=$historyId",
                        )
                        null
                    } else if (anchorAudio != null) {
                        Timber.tag("HistoryAudio").d(
                            "loadDetail audioPath=anchorDisk historyId=$historyId len=${anchorAudio.length} tail=${anchorAudio.takeLast(56)}",
                        )
                        anchorAudio
                    } else {
                        Timber.tag("HistoryAudio").d(
                            "loadDetail audioPath=null noOnDisk historyId=$historyId",
                        )
                        null
                    }
                current.copy(
                    isLoading = true,
                    detail = if (switchingOther) null else current.detail,
                    error = null,
                    errorHttpStatusCode = null,
                    historyAudioError = null,
                    historyAudioFilePath = restoredPath,
                    summaryStreaming = false,
                    summaryLoading = false,
                    isRefreshing = false,
                )
            }
        try {
            val merged = fetchTranslationHistoryDetailMergedInternal(historyId, silentRefresh = silent)
            // A null merge result becomes a generic load failure with every loading and streaming
            // flag cleared.
            if (merged == null) {
                _uiState.value =
                    _uiState.value.copy(
                        isLoading = false,
                        error = "加载详情失败",
                        summaryStreaming = false,
                        summaryLoading = false,
                        isRefreshing = false,
                    )
                return
            }
            // While a summary is still streaming, detail is kept so the merged server copy does
            // not overwrite streamed text; only isLoading is cleared.
            if (!_uiState.value.summaryStreaming) {
                _uiState.value =
                    _uiState.value.copy(isLoading = false, detail = merged)
            } else {
                _uiState.value =
                    _uiState.value.copy(isLoading = false)
            }
            syncListCacheFromDetail(merged)
            Timber.tag("RecordHistorySummaryDbg").d(
                "loadDetail SUCCESS historyId=$historyId " +
                    "afterMerge: streaming=${_uiState.value.summaryStreaming} " +
                    "summaryBlank=${merged.summaryContent.isNullOrBlank()} fileName=${merged.fileName} filenameUpdated=${merged.filenameUpdated}",
            )
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine cancels normally instead of being shown as
            // an error.
            if (e is CancellationException) throw e
            // The error text prefers the HTTP diagnostic detail, capped at 1200 chars, then falls
            // back to the exception message and finally the generic failure text.
            val detail = httpErrorDetailForDiagnostics(e).take(1200)
            Timber.tag("RecordHistorySummaryDbg").w(
                e,
                "%s",
                "loadDetail exception ${e.javaClass.simpleName} ${detail.ifBlank { e.message.orEmpty() }}",
            )
            _uiState.value =
                _uiState.value.copy(
                    isLoading = false,
                    error = detail.ifBlank { e.message ?: "加载详情失败" },
                    summaryStreaming = false,
                    summaryLoading = false,
                    isRefreshing = false,
                )
        }
    }
}
}
