/*
 * Writes a loss-alert diagnostic line through AlignDiag.loss and, when both a context and an
 * analytics action are given, logs the same fields plus the event name as a notification analytics
 * event.
 */
package com.example.dymestyandroid.diag

import android.content.Context
import com.example.dymestyandroid.analytics.EventLogger
import com.example.dymestyandroid.logging.AlignDiag

object LossAlignLog {
    fun log(
        context: Context?,
        event: String,
        analyticsAction: String? = null,
        result: Int? = 1,
        fields: Map<String, String> = emptyMap(),
    ) {
        // Produces event=<event> followed by " key=value" for each field in map order; for
        // example, event alert with {a=1} gives event=alert a=1.
        val line = buildString {
            append("event=").append(event)
            fields.forEach { (k, v) -> append(" ").append(k).append("=").append(v) }
        }
        AlignDiag.loss(line.trim())
        // Without a context or an action, only the diagnostic line is written; module and page are
        // fixed, and result defaults to 1 but may be null.
        if (context != null && analyticsAction != null) {
            // The event entry is added last in ext, so it replaces any field also named event.
            EventLogger.log(
                context,
                module = "notification",
                action = analyticsAction,
                page = "LossAlertViewController",
                result = result,
                ext = fields + mapOf("event" to event),
            )
        }
    }
}
