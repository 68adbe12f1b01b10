/*
 * Sends the same summary request as the current-text variant, but the caller supplies the source
 * text and template id. Only language and upload id come from view model fields.
 */
package com.example.dymestyandroid.ui

import android.content.Context

import com.example.dymestyandroid.api.Service
import com.example.dymestyandroid.locale.appClientLocaleTag

/**
 * 以给定的 [sourceText] 与 [tplId] 经 [requestSummaryFromServer] 请求总结，流式片段追加到 [recordSummary]。
 */
suspend fun requestServerSummary(
    service: Service,
    sourceText: String,
    tplId: Int,
    pipelineMode: String,
    context: Context,
    onStreamFault: suspend (SummaryStreamCollectResult) -> Unit,
    language: VmField<String>,
    uploadId: VmField<String>,
    recordSummary: VmField<String>,
): String {
    val currentLanguage by language
    val currentUploadId by uploadId
    // Each chunk is concatenated onto whatever the field already holds, with one setter write per
    // chunk.
    var summary by recordSummary
    return requestSummaryFromServer(
        api = service,
        text = sourceText,
        language = currentLanguage,
        selectedTemplateId = tplId,
        uploadId = currentUploadId,
        pipelineMode = pipelineMode,
        appLanguage = appClientLocaleTag(context),
        onSummaryMindMapEvent = onStreamFault,
        context = context,
        onSummaryDelta = { chunk: String -> summary += chunk },
    )
}
