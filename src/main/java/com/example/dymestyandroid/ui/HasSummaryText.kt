package com.example.dymestyandroid.ui

/** 摘要是否已解析（非 null）。 */
internal suspend fun hasSummaryText(s: String?): Boolean = s != null
