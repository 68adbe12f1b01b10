/*
 * Runs one summary-status fetch for the operation through the model's API and returns the result
 * directly, without retrying.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.ui.SummaryStatusOnce
import com.example.dymestyandroid.ui.fetchSummaryStatusOnce

internal class PollSummaryStatusMax3StatusOnce(
    private val model: RecordDetailViewModel,
    private val operationId: String
) {
    suspend operator fun invoke(): SummaryStatusOnce =
        fetchSummaryStatusOnce(model.api, operationId)
}
