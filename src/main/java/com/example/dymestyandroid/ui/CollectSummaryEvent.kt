/*
 * Folds one summary stream event into state the caller holds in Ref holders, so that several
 * events can update the same collected mind map and failure flag. Text deltas go straight to
 * emitTextDelta. A mind map event with status "done" or "failed" updates the refs and reports
 * through onMindMapEvent. A Meta event whose mind map status is "failed" updates the refs only.
 * Any other event changes nothing.
 */
package com.example.dymestyandroid.ui

import com.example.dymestyandroid.api.SummaryMindMap
import com.example.dymestyandroid.api.SummaryStreamEvent

import kotlin.jvm.internal.Ref

private suspend fun collectSummaryEvent(
    event: SummaryStreamEvent,
    emitTextDelta: suspend (String) -> Unit,
    collectedMindMap: Ref.ObjectRef<SummaryMindMap?>,
    onMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit,
    mindMapFailed: Ref.BooleanRef,
) {
    when (event) {
        is SummaryStreamEvent.TextDelta -> emitTextDelta(event.text)
        is SummaryStreamEvent.MindMap -> {
            // Status checks ignore case, so "DONE" counts as done; a status other than done or
            // failed is ignored.
            if (event.status.equals("done", ignoreCase = true)) {
                collectedMindMap.element = event.mindMap
                // A done event with a null map still clears the stored map but sends no callback.
                if (event.mindMap != null) {
                    onMindMapEvent(
                        SummaryStreamCollectResult(
                            "",
                            event.mindMap,
                            false,
                        )
                    )
                }
            } else if (event.status.equals("failed", ignoreCase = true)) {
                mindMapFailed.element = true
                collectedMindMap.element = null
                onMindMapEvent(
                    SummaryStreamCollectResult(
                        "",
                        null,
                        true,
                    )
                )
            }
        }
        is SummaryStreamEvent.Meta -> {
            // Unlike a failed mind map event, this path sends no callback.
            if (event.mindMapStatus.equals("failed", ignoreCase = true)) {
                mindMapFailed.element = true
                collectedMindMap.element = null
            }
        }
        else -> Unit
    }
}
