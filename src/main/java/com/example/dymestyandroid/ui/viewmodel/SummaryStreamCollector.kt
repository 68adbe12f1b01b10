/*
 * Handles summary stream events by appending each text delta to a shared accumulator. It
 * republishes the full accumulated text as the detail's summary with status pending and ignores
 * every other event type.
 */
package com.example.dymestyandroid.ui.viewmodel

import com.example.dymestyandroid.api.SummaryStreamEvent
import kotlin.jvm.internal.Ref

class SummaryStreamCollector(
    private val accumulated: Ref.ObjectRef<String>,
    private val viewModel: RecordHistoryViewModel,
) {
    suspend operator fun invoke(event: SummaryStreamEvent) {
        viewModel.run {
        if (event is SummaryStreamEvent.TextDelta) {
                accumulated.element += event.text
                val d = _uiState.value.detail
                // With no detail loaded, deltas still grow the accumulator but leave UI state
                // unchanged.
                if (d != null) {
                    _uiState.value =
                        _uiState.value.copy(
                            detail =
                                d.copy(
                                    summaryContent = accumulated.element,
                                    summaryStatus = "pending",
                                ),
                        )
                }
        }
    }
}
}
