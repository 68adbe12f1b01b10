/*
 * Wraps a string flow so that each downstream collect runs the upstream through a trimming
 * collector that turns blank values into null.
 */
package com.example.dymestyandroid.ui

/** 对上游每个值去空白、空串转 null 的 Flow。 */
internal class RecordHistoryTrimmedFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<String>,
) : kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<String?>,
    ) {
        // Each collect restarts the upstream; this flow keeps no state.
        upstream.collect(RecordHistoryTrimmingCollector(collector))
    }
}
