/*
 * Sends a streaming, mind-map-enabled summary request for a source text and template id fixed at
 * construction, while language, upload id and the summary output still go through VmField
 * delegates. Each chunk is appended to whatever recordSummary already holds, and nothing clears it
 * first: prior content "A" followed by chunks "b" and "c" ends as "Abc".
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.locale.appClientLocaleTag

internal class ServerSummaryRequest(
    private val api: Service,
    private val context: Context,
    private val pipelineMode: String,
    recordSummaryState: VmField<String>,
    languageState: VmField<String>,
    uploadIdState: VmField<String>,
    private val sourceText: String,
    private val tplId: Int,
    private val onSummaryMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit,
) {
    private var recordSummary: String by recordSummaryState
    private val language: String by languageState
    private val uploadId: String by uploadIdState

    /**
     * The locale tag is read from context again on every invocation.
     */
    suspend operator fun invoke(): String {
        // Appends each streamed chunk to the shared summary state
        val summaryFn: (String) -> Unit = { s -> recordSummary = recordSummary + s }
        return requestSummaryFromServer(
            api = api,
            text = sourceText,
            language = language,
            selectedTemplateId = tplId,
            uploadId = uploadId,
            pipelineMode = pipelineMode,
            appLanguage = appClientLocaleTag(context),
            onSummaryDelta = summaryFn,
            onSummaryMindMapEvent = onSummaryMindMapEvent,
            context = context,
            stream = true,
            emitMindMap = true,
        )
    }
}
