/*
 * Records one schedule operation as a space-separated diagnostic line through AlignDiag and, when
 * a Context is given, as a calendar analytics event through ModuleAnalytics. Both outputs are
 * built from the same fields.
 */
package com.example.dymestyandroid.diag

import android.content.Context
import com.example.dymestyandroid.analytics.AnalyticsActions
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.logging.AlignDiag

/** Schedule operation observability: diagnostic log line plus calendar analytics. */
object ScheduleOpLog {
    fun log(
        context: Context?,
        opType: String,
        outcome: String,
        source: String,
        eventId: Long? = null,
        clientSyncId: String? = null,
        titlePreview: String? = null,
        extra: String = ""
    ) {
        AlignDiag.schedule(
            buildString {
                append("opType=").append(opType)
                append(" outcome=").append(outcome)
                append(" source=").append(source)
                // Null eventId prints as -1 and null clientSyncId as a dash, so every key appears
                // in the log line.
                append(" eventId=").append(eventId ?: -1)
                append(" clientSyncId=").append(clientSyncId ?: "-")
                // Trim removes the trailing space when extra is empty.
                append(" ").append("title=${AlignDiag.preview(titlePreview)} $extra".trim())
            }
        )
        // With a null Context only the diagnostic line is written.
        context ?: return
        // Result is 1 only for outcome "ok" or "success"; "failed" gives 0.
        ModuleAnalytics.logCalendar(
            context = context,
            action = AnalyticsActions.Calendar.scheduleOp(opType),
            result = if (outcome == "ok" || outcome == "success") 1 else 0,
            // Blank values are dropped from the analytics params
            ext = mapOf(
                "opType" to opType,
                "outcome" to outcome,
                "source" to source,
                "eventId" to (eventId?.toString() ?: ""),
                "clientSyncId" to (clientSyncId ?: ""),
                "title" to AlignDiag.preview(titlePreview, 80)
            ).filterValues { it.isNotBlank() }
        )
    }
}
