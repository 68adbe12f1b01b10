/*
 * Sends click and action events to two sinks: a diagnostic line through AlignDiag.click and, when
 * a context is present, EventLogger.log with the same fields. The record method fixes the module
 * to "record". The aiCorrect method delegates to record and only changes the default page, so all
 * three entry points end in log.
 */
package com.example.dymestyandroid.diag

import android.content.Context
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.logging.AlignDiag

object ClickAlignLog {

    fun log(
        context: Context?,
        module: String,
        action: String,
        page: String,
        result: Int? = 1,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        uid: Long? = null
    ) {
        // Turns ext into space-separated key=value pairs; a null ext gives an empty string.
        val extStr = ext?.entries?.joinToString(" ") { "${it.key}=${it.value}" }.orEmpty()
        // The trim removes the trailing space left when extStr is empty; a null result prints "-"
        // while a null durationMs prints -1.
        AlignDiag.click(
            "module=$module action=$action page=$page result=${result ?: "-"} durationMs=${durationMs ?: -1} $extStr".trim()
        )
        if (context != null) {
            EventLogger.log(
                context = context,
                uid = uid,
                module = module,
                action = action,
                page = page,
                result = result,
                durationMs = durationMs,
                ext = ext
            )
        }
    }

    fun record(
        context: Context?,
        action: String,
        page: String = "RecordDetailViewController",
        result: Int? = 1,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        uid: Long? = null
    ) = log(context, "record", action, page, result, durationMs, ext, uid)

    /**
     * Events from aiCorrect still use the module "record"; only the default page differs from
     * record.
     */
    fun aiCorrect(
        context: Context?,
        action: String,
        page: String = "AICorrectReviewViewController",
        result: Int? = 1,
        durationMs: Int? = null,
        ext: Map<String, String>? = null,
        uid: Long? = null
    ) = record(context, action, page, result, durationMs, ext, uid)
}
