/*
 * Requests a new server summary built from the view model's current text, language, template and
 * upload id. Each streamed chunk is appended to the shared summary field as it arrives, energy
 * deduction and retry are always enabled, and stream faults go to the caller's handler.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.locale.appClientLocaleTag

/**
 * 以当前文本与模板经 [requestSummaryFromServer] 请求新的总结，流式片段追加到 [recordSummary]。
 */
suspend fun requestNewSummary(
    service: Service,
    pipelineMode: String,
    context: Context,
    onStreamFault: suspend (SummaryStreamCollectResult) -> Unit,
    text: VmField<String>,
    language: VmField<String>,
    selectedTemplateId: VmField<Int>,
    uploadId: VmField<String>,
    recordSummary: VmField<String>,
): String {
    // Each delegated field is read once, while the call arguments are built, so later edits do not
    // change this request.
    val currentText by text
    val currentLanguage by language
    val currentTemplateId by selectedTemplateId
    val currentUploadId by uploadId
    var summary by recordSummary
    return requestSummaryFromServer(
        api = service,
        text = currentText,
        language = currentLanguage,
        selectedTemplateId = currentTemplateId,
        uploadId = currentUploadId,
        pipelineMode = pipelineMode,
        appLanguage = appClientLocaleTag(context),
        onSummaryMindMapEvent = onStreamFault,
        context = context,
        onSummaryDelta = { chunk: String -> summary += chunk },
    )
}
