/*
 * Records a device-binding event in two places: it always writes a single key=value line to
 * AlignDiag.bind, and it sends an analytics event through ModuleAnalytics.logDevice only when both
 * a context and an analytics action are given.
 */
package com.example.dymestyandroid.diag

import android.content.Context
import com.example.dymestyandroid.analytics.ModuleAnalytics
import com.example.dymestyandroid.logging.AlignDiag

object BindAlignLog {

    fun log(
        context: Context?,
        event: String,
        mac: String? = null,
        deviceName: String? = null,
        outcome: String? = null,
        reason: String? = null,
        source: String = "app",
        analyticsAction: String? = null,
        result: Int? = 1
    ) {
        // Null fields print as "-", so every line keeps the same six keys in a fixed order, e.g.
        // "event=scan source=app mac=- name=- outcome=- reason=-".
        val diagMsg = buildString {
            append("event=").append(event)
            append(" source=").append(source)
            append(" mac=").append(mac ?: "-")
            append(" name=").append(deviceName ?: "-")
            append(" outcome=").append(outcome ?: "-")
            append(" reason=").append(reason ?: "-")
        }
        AlignDiag.bind(diagMsg)

        // The diagnostic line is written before this check, so it is kept even when analytics is
        // skipped.
        if (context == null || analyticsAction == null) return

        ModuleAnalytics.logDevice(
            context = context,
            action = analyticsAction,
            result = result,
            ext = buildMap {
                // Only non-blank values are forwarded to analytics
                mac?.takeIf { it.isNotBlank() }?.let { put("device_mac", it) }
                deviceName?.takeIf { it.isNotBlank() }?.let { put("device_name", it) }
                outcome?.takeIf { it.isNotBlank() }?.let { put("outcome", it) }
                reason?.takeIf { it.isNotBlank() }?.let { put("reason", it) }
                // Source is always sent, because it is non-null and has the default "app".
                put("source", source)
            }
        )
    }
}
