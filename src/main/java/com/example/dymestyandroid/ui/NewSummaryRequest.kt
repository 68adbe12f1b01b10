/*
 * Builds a streaming summary request from view-model state and hands it to
 * requestSummaryFromServer with streaming and mind-map output turned on. Each delegated property
 * reads its VmField when invoke runs, so the call uses the current text, language, template and
 * upload values rather than those present at construction. Streamed text is concatenated onto
 * recordSummary, and mind-map events go to the supplied callback.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.locale.appClientLocaleTag

internal class NewSummaryRequest(
    private val api: Service,
    private val context: Context,
    private val pipelineMode: String,
    textState: VmField<String>,
    recordSummaryState: VmField<String>,
    languageState: VmField<String>,
    selectedTemplateIdState: VmField<Int>,
    uploadIdState: VmField<String>,
    private val onSummaryMindMapEvent: suspend (SummaryStreamCollectResult) -> Unit,
) {
    private val text: String by textState
    /**
     * Declared var, so VmField must also provide setValue, because summaryFn assigns through this
     * delegate.
     */
    private var recordSummary: String by recordSummaryState
    private val language: String by languageState
    private val selectedTemplateId: Int by selectedTemplateIdState
    private val uploadId: String by uploadIdState

    suspend operator fun invoke(): String {
        // Appends each streamed chunk to the shared summary state
        val summaryFn: (String) -> Unit = { s -> recordSummary = recordSummary + s }
        return requestSummaryFromServer(
            api = api,
            text = text,
            language = language,
            selectedTemplateId = selectedTemplateId,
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
