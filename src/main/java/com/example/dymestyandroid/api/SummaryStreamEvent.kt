/*
 * Models the events a summary stream can produce as a sealed set, so an exhaustive when must
 * handle metadata, stages, text chunks, mind maps, errors and both end markers.
 */
package com.example.dymestyandroid.api

sealed class SummaryStreamEvent {
    data class Meta(
        val templateId: Int?,
        val operationId: String?,
        val pipelineMode: String?,
        val mindMapStatus: String? = null
    ) : SummaryStreamEvent()

    data class Stage(val stage: String, val status: String) : SummaryStreamEvent()
    data class TextDelta(val text: String) : SummaryStreamEvent()
    /**
     * mindMap may be null even when a status is given.
     */
    data class MindMap(val status: String, val mindMap: SummaryMindMap?) : SummaryStreamEvent()
    data class ErrorEvent(val code: Int?, val message: String) : SummaryStreamEvent()
    data object Done : SummaryStreamEvent()
    data object StreamEnd : SummaryStreamEvent()
}
