/*
 * Trims and lowercases the raw mode before matching, so " DIRECT " normalizes to direct.
 */
package com.example.dymestyandroid.ui

import java.util.Locale

/** pipeline_mode 取值：normalize 默认 plan，未知值回退 plan；normalizeOrNull 对未知值返回 null */
object SummaryPipelineMode {
    const val DIRECT = "direct"
    const val PLAN = "plan"

    fun normalize(raw: String?): String = normalizeOrNull(raw) ?: PLAN

    /**
     * Locale.ROOT keeps lowercasing the same whatever the device locale is.
     */
    fun normalizeOrNull(raw: String?): String? = when (raw?.trim()?.lowercase(Locale.ROOT)) {
        PLAN -> PLAN
        DIRECT -> DIRECT
        else -> null
    }
}
