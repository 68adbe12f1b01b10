/*
 * Looks up the model's record in the repository and returns its stored segments, or an empty list
 * when either is null.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.Segment

internal class PollDbSegmentsLocal(
    private val model: RecordDetailViewModel
) {
    suspend fun load(): List<Segment> {
        val entity = model.repository.getById(model.recordId)
        return entity?.transcribeSegments ?: emptyList()
    }
}
