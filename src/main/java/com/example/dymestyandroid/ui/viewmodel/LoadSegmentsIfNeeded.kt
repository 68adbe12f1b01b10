/*
 * Fills transcribeSegments in the view model's shared UI state once the record load has finished.
 * It reads the repository on the IO dispatcher before falling back to a network fetch keyed by
 * uploadId.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.fetchTranscribeSegmentsFromFileDetail
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地文件存在时加载转写分段：优先读本地数据库，其次保留已有分段，否则从文件详情拉取。
 * - `isWaitLoadSegments`：拉取期间的加载标志
 */
internal suspend fun RecordDetailViewModel.loadSegmentsIfNeededImpl() {
    // Waits for getRecordJob so that isGetRecord, uploadId and filePath below reflect the finished
    // record load.
    getRecordJob?.join()
    val state = _uiState.value
    if (!state.isGetRecord || state.uploadId.isBlank()) return
    val path = state.filePath?.trim().orEmpty()
    if (path.isBlank() || !File(path).exists()) return
    val localSegs = withContext(Dispatchers.IO) { repository.getById(recordId)?.transcribeSegments.orEmpty() }
    if (localSegs.isNotEmpty()) {
        setState {
            it.copy(
                transcribeSegments = localSegs,
                isWaitLoadSegments = false,
            )
        }
        return
    }
    // state is the snapshot taken before the database read, so only segments already present then
    // skip the fetch.
    if (state.transcribeSegments.isNotEmpty()) {
        setState { it.copy(isWaitLoadSegments = false) }
        return
    }
    setState { it.copy(isWaitLoadSegments = true) }
    val segments = fetchTranscribeSegmentsFromFileDetail(api, repository, recordId, state.uploadId)
    // An empty fetch result leaves any existing segments untouched and only clears the loading
    // flag.
    if (segments.isNotEmpty()) {
        setState { it.copy(transcribeSegments = segments, isWaitLoadSegments = false) }
    } else {
        setState { it.copy(isWaitLoadSegments = false) }
    }
}
