/*
 * Builds string maps of analytics fields for AI summary generation and sends record-detail,
 * AI-correct review, translation and AI-chat events to logging helpers, each with a fixed page
 * name. summaryModeExt supplies the base fields that summaryGenerateExt extends.
 * resolveSummaryTrigger maps a free-form source string to one of the SummaryTrigger values. The
 * logging methods keep no state and only pass their arguments on, adding the module and page
 * names.
 */
package com.example.dymestyandroid.analytics

import android.content.Context
import com.example.dymestyandroid.diag.ClickAlignLog

object DetailAnalytics {
    object SummaryTrigger {
        const val FIRST_GENERATE = "first_generate"
        const val AUTO_RESUME = "auto_resume"
        const val REGENERATE = "regenerate"
        const val TEMPLATE = "template"
        const val LANGUAGE_CHANGE = "language_change"
    }

    object SummaryModeSource {
        const val SEGMENT = "segment"
        const val PICKER = "picker"
        const val GENERATE = "generate"
    }

    /**
     * Only the exact value "plan" gives deep/plan; any other string, including an empty one, gives
     * fast/direct.
     */
    fun summaryModeExt(pipelineMode: String): Map<String, String> {
        return if (pipelineMode == "plan") {
            mapOf(
                "mode" to "deep",
                "pipeline_mode" to "plan"
            )
        } else {
            mapOf(
                "mode" to "fast",
                "pipeline_mode" to "direct"
            )
        }
    }

    fun summaryGenerateExt(
        pipelineMode: String,
        trigger: String,
        templateId: Int? = null,
        source: String = SummaryModeSource.GENERATE,
        reason: String? = null
    ): Map<String, String> {
        // Copying into a LinkedHashMap gives a mutable map and keeps key order: mode,
        // pipeline_mode, source, trigger, then the optional keys.
        val out = LinkedHashMap(summaryModeExt(pipelineMode))
        out["source"] = source
        out["trigger"] = trigger
        // A null, zero or negative id is dropped. For example, templateId 0 adds no template_id,
        // while 12 adds "12".
        val tid = templateId?.takeIf { it > 0 }
        if (tid != null) {
            out["template_id"] = tid.toString()
        }
        // A null or blank reason adds no key.
        val r = reason?.takeIf { it.isNotBlank() }
        if (r != null) {
            out["reason"] = r
        }
        return out
    }

    fun resolveSummaryTrigger(source: String): String {
        // The first matching branch wins, so order matters. For example,
        // "template_language_restore" contains "language" and gives LANGUAGE_CHANGE, not TEMPLATE
        // or AUTO_RESUME. An empty or unmatched source falls back to FIRST_GENERATE.
        return when {
            source == "tab_auto_summary" -> SummaryTrigger.FIRST_GENERATE
            source.contains("language", ignoreCase = true) -> SummaryTrigger.LANGUAGE_CHANGE
            source.contains("template", ignoreCase = true) -> SummaryTrigger.TEMPLATE
            source.contains("regenerate", ignoreCase = true) -> SummaryTrigger.REGENERATE
            source.contains("restore", ignoreCase = true) ||
                source.contains("refresh_summary", ignoreCase = true) ||
                source.contains("reenter", ignoreCase = true) ||
                source.contains("pending", ignoreCase = true) -> SummaryTrigger.AUTO_RESUME
            else -> SummaryTrigger.FIRST_GENERATE
        }
    }

    /**
     * Sends the event through ClickAlignLog.record with a fixed page name. result defaults to 1
     * unless the caller overrides it.
     */
    fun logRecord(
        context: Context,
        action: String,
        result: Int? = 1,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        uid: Long? = null,
    ) {
        ClickAlignLog.record(
            context = context,
            action = action,
            page = "RecordDetailViewController",
            result = result,
            durationMs = durationMs,
            ext = ext,
            uid = uid,
        )
    }

    fun logAiCorrectReview(
        context: Context,
        action: String,
        result: Int? = 1,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        uid: Long? = null,
    ) {
        // Same as logRecord, but goes through ClickAlignLog.aiCorrect with the review page name.
        ClickAlignLog.aiCorrect(
            context = context,
            action = action,
            page = "AICorrectReviewViewController",
            result = result,
            durationMs = durationMs,
            ext = ext,
            uid = uid,
        )
    }

    fun logTranslation(
        context: Context,
        action: String,
        result: Int? = 1,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        uid: Long? = null,
    ) {
        // Goes through EventLogger instead of ClickAlignLog and adds the fixed module
        // "translation".
        EventLogger.log(
            context = context,
            uid = uid,
            module = "translation",
            action = action,
            page = "TranslationDetailViewController",
            result = result,
            durationMs = durationMs,
            ext = ext,
        )
    }

    fun logAiChat(
        context: Context,
        action: String,
        chatType: String,
        bizId: Long?,
        sessionId: String?,
        result: Int? = 1,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        uid: Long? = null,
    ) {
        // Built-in keys are added before ext, so an ext entry with the same key replaces
        // chat_type, biz_id or session_id.
        val merged = linkedMapOf<String, String>()
        chatType.trim().takeIf { it.isNotBlank() }?.let { merged["chat_type"] = it }
        bizId?.takeIf { it > 0L }?.let { merged["biz_id"] = it.toString() }
        sessionId?.trim()?.takeIf { it.isNotBlank() }?.let { merged["session_id"] = it }
        ext?.let { merged.putAll(it) }
        // When no key was added, ext is sent as null rather than as an empty map.
        EventLogger.log(
            context = context,
            uid = uid,
            module = "ai_chat",
            action = action,
            page = "AIChatViewController",
            result = result,
            durationMs = durationMs,
            ext = merged.takeIf { it.isNotEmpty() },
        )
    }
}
