/*
 * Waits for transcript segments to reach the local database while the UI state is waiting for
 * them, then puts them into the state.
 */
package com.example.dymestyandroid.ui.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class PollDbSegments(
    private val model: RecordDetailViewModel
) {
    suspend operator fun invoke() {
        val value = model._uiState.value
        // Nothing to wait for unless the wait flag is set and an upload id exists.
        if (!value.isWaitLoadSegments || value.uploadId.isBlank()) return
        // Up to 20 attempts, 300 ms apart, until the stored segments show up
        repeat(20) {
            // The delay comes before each read, so the first check is 300 ms in. If every read is
            // empty, the loop gives up after about 6 s (20 × 300 ms) and leaves the state
            // unchanged.
            delay(300)
            val segments = withContext(Dispatchers.IO) { PollDbSegmentsLocal(model).load() }
            if (segments.isNotEmpty()) {
                model.setState { it.copy( transcribeSegments = segments, isWaitLoadSegments = false) }
                return
            }
        }
    }
}
