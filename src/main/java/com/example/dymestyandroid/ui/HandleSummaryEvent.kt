/*
 * Routes one summary stream event. Text deltas go straight to the text callback. Mind-map and meta
 * events update the shared mind-map and failure refs, and some of them also report to the mind-map
 * callback.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.api.SummaryStreamEvent
import kotlin.jvm.internal.Ref

private suspend fun handleSummaryEvent(
    event: SummaryStreamEvent,
    emitTextDelta: suspend (String) -> Unit,
    collectedMindMap: Ref.ObjectRef<SummaryMindMap?>,
    onMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit,
    mindMapFailed: Ref.BooleanRef
) {
    when (event) {
        is SummaryStreamEvent.TextDelta -> emitTextDelta(event.text)
        is SummaryStreamEvent.MindMap -> {
            // Status is matched case-insensitively, and statuses other than done or failed are
            // ignored.
            if (event.status.equals("done", ignoreCase = true)) {
                collectedMindMap.element = event.mindMap
                // A done event without a mind map still clears the ref but notifies nothing.
                event.mindMap?.let {
                    onMindMapEvent(SummaryStreamCollectResult(summary = "", mindMap = it, mindMapFailed = false))
                }
            } else if (event.status.equals("failed", ignoreCase = true)) {
                mindMapFailed.element = true
                collectedMindMap.element = null
                // A failure is reported with an empty summary and no map, so receivers must check
                // isFailed.
                onMindMapEvent(SummaryStreamCollectResult(summary = "", mindMap = null, mindMapFailed = true))
            }
        }
        is SummaryStreamEvent.Meta -> {
            // Meta only records the failure in the refs and does not call the mind-map callback.
            if (event.mindMapStatus.equals("failed", ignoreCase = true)) {
                mindMapFailed.element = true
                collectedMindMap.element = null
            }
        }
        // Stage, error and end events carry nothing for text or mind map here.
        else -> Unit
    }
}
