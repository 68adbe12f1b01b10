/*
 * Produces a name for imported audio from an optional title, falling back to a generated label
 * built from the current time.
 */
package com.example.dymestyandroid.ui

import android.content.Context
import com.example.dymestyandroid.R
import com.example.dymestyandroid.utils.DateTimeFormatter

/**
 * 本地导入音频的展示名规则：
 * - 优先使用从 Uri 解析出的标题（去除首尾空白后非空）；
 * - 回退为 `录音 - yyyyMMddHHmmss`。
 */
object LocalAudioImportNaming {
    fun displayName(context: Context, resolvedTitleFromUri: String?): String {
        val trimmed = resolvedTitleFromUri?.trim()
        // A null, empty or whitespace-only title goes to the fallback, so a title of "   " gets
        // the generated name.
        if (!trimmed.isNullOrBlank()) return trimmed
        // The pattern only goes down to seconds, so two imports within the same second get the
        // same name.
        val ts = DateTimeFormatter.formatDateTime(System.currentTimeMillis(), "yyyyMMddHHmmss")
        return "${context.getString(R.string.file_recording)} - $ts"
    }
}
